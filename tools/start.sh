#!/bin/bash
# Starts the app as its users meet it: MainActivity under Robolectric (the app's host here), with
# the KDC reader and the label printer stand-ins bonded, and the portal page's stand-in reading
# the page's bridge calls and the user's and devices' acts from standard input (see
# stubs/devices/java/kr/co/seldafen/barcode/m/barommobile/PortalStandIn.java).
# The devices' answers can be changed with -D options given to this script.
set -e
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile < /dev/null
mvn -B -ntp -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Dreader.name=KDC410 -Dreader.address=00:19:01:00:00:01 -Dreader.serial=KD04100001 \
    -Dreader.firmware=V1.00 \
    -Dprinter.name="Label Printer" -Dprinter.address=74:F0:7D:00:00:02 -Dprinter.model=LP-4 \
    "$@" -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
    kr.co.seldafen.barcode.m.barommobile.PortalStandIn

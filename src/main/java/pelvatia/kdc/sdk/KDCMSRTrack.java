/*
 * Holds magnetic-stripe track selections as bits in the last byte of a byte array, one bit per
 * KDCConstants.MSRTrack value, chosen by its ordinal. Every enable, disable and query method reads
 * or changes only that last byte; earlier bytes are kept as given and returned by GetTracks.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Arrays;

public class KDCMSRTrack {
    private byte[] _tracks;

    /**
     * A null or empty array becomes a single zero byte, so every track starts disabled; otherwise
     * the caller's array itself is kept, and later changes show in it.
     */
    public KDCMSRTrack(byte[] tracks) {
        if (tracks == null || tracks.length < 1) {
            _tracks = new byte[1];
            _tracks[0] = 0x00;
        } else {
            _tracks = tracks;
        }
    }

    public void EnableAll() {
        for (KDCConstants.MSRTrack pos : KDCConstants.MSRTrack.values()) {
            Enable(pos);
        }
    }

    public void DisableAll() {
        for (KDCConstants.MSRTrack pos : KDCConstants.MSRTrack.values()) {
            Disable(pos);
        }
    }

    public ArrayList<KDCConstants.MSRTrack> GetAvailableTracks() {
        ArrayList<KDCConstants.MSRTrack> available = new ArrayList<KDCConstants.MSRTrack>();
        available.addAll(Arrays.asList(KDCConstants.MSRTrack.values()));
        return available;
    }

    public ArrayList<KDCConstants.MSRTrack> GetSelectedTracks() {
        ArrayList<KDCConstants.MSRTrack> selected = new ArrayList<KDCConstants.MSRTrack>();
        for (KDCConstants.MSRTrack pos : KDCConstants.MSRTrack.values()) {
            if (IsEnabled(pos)) {
                selected.add(pos);
            }
        }
        return selected;
    }

    public boolean IsEnabled(KDCConstants.MSRTrack pos) {
        // Masks only the last byte with the mask built from the track's ordinal, so earlier bytes
        // never affect the answer.
        return (KDCConverter.MakeByteFromBitNumber(pos.ordinal()) & _tracks[_tracks.length - 1]) > 0x00;
    }

    public boolean IsTrack1Enabled() {
        return IsEnabled(KDCConstants.MSRTrack.TRACK1);
    }

    public boolean IsTrack2Enabled() {
        return IsEnabled(KDCConstants.MSRTrack.TRACK2);
    }

    public boolean IsTrack3Enabled() {
        return IsEnabled(KDCConstants.MSRTrack.TRACK3);
    }

    public void Disable(KDCConstants.MSRTrack pos) {
        Enable(pos, false);
    }

    public void Enable(KDCConstants.MSRTrack pos) {
        Enable(pos, true);
    }

    public void Enable(KDCConstants.MSRTrack pos, boolean enable) {
        if (enable) {
            // OR sets the track's bit and AND with the inverted mask clears it; other tracks' bits
            // are left unchanged.
            _tracks[_tracks.length - 1] |= KDCConverter.MakeByteFromBitNumber(pos.ordinal());
        } else {
            _tracks[_tracks.length - 1] &= ~KDCConverter.MakeByteFromBitNumber(pos.ordinal());
        }
    }

    public byte[] GetTracks() {
        return _tracks;
    }

    /**
     * Stores the array as given, without the constructor's default for a null or empty array.
     */
    public void SetTracks(byte[] tracks) {
        _tracks = tracks;
    }
}

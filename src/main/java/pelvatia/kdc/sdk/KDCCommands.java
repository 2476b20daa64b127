/*
 * Defines only constants: command codes of one to six ASCII characters, two three-byte sequences
 * with String forms built from them, single-byte values, two terminator strings and, in Options,
 * eight one-bit flags. Nothing here sends, builds or parses anything. The class and Options are
 * package-private, so only code in this package can refer to them. Many codes are grouped by a
 * shared leading stem and end in a letter or digit that picks the variant, so editing one stem can
 * affect a whole family.
 */
package pelvatia.kdc.sdk;

/**
 * Has no explicit constructor; every member is static, so callers use the constants without an
 * instance.
 */
class KDCCommands {
	/**
	 * Blank finals: they are assigned in the static blocks below rather than here, and Java
	 * requires each to be assigned exactly once before class initialization finishes.
	 */
	public static final String SET_COMMAND_LOCK;
	public static final String SET_COMMAND_UNLOCK;
	/**
	 * The three bytes equal HEX_F, HEX_K and HEX_STX in that order. final fixes the array
	 * reference only, not its elements, and SET_COMMAND_LOCK is built once at class
	 * initialization, so later changes to these bytes would not reach it.
	 */
	public static final byte[] HEX_LOCK = { 15, 75, 3 };

	static {
		// This block must stay below HEX_LOCK: Java runs static initializers in textual order and
		// rejects a read of HEX_LOCK by simple name ahead of its declaration. new String(byte[])
		// decodes with the platform default charset, and since 15, 75 and 3 are all below 128, an
		// ASCII-compatible charset yields three chars with those same codes.
		SET_COMMAND_LOCK = new String(HEX_LOCK);
	}

	/**
	 * Differs from HEX_LOCK only in the last byte, 2 instead of 3, and that 2 equals HEX_ETX.
	 */
	public static final byte[] HEX_UNLOCK = { 15, 75, 2 };

	static {
		// The same ordering rule as the lock block applies: it must follow HEX_UNLOCK, and it
		// yields a three-char string whose last char has code 2.
		SET_COMMAND_UNLOCK = new String(HEX_UNLOCK);
	}

	/**
	 * HEX_ETX (2) and HEX_STX (3) are the final bytes of HEX_UNLOCK and HEX_LOCK respectively,
	 * while HEX_F and HEX_K are their shared first and second bytes.
	 */
	public static final byte HEX_ETX = 2;
	public static final byte HEX_STX = 3;
	public static final byte HEX_K = 75;
	public static final byte HEX_F = 15;
	/**
	 * These are the byte values 0 and 1. CMD_OFF and CMD_ON below are the characters '0' and '1',
	 * with codes 48 and 49, so swapping one form for the other changes what is written.
	 */
	public static final byte CMD_OFF_HEX = 0;
	public static final byte CMD_ON_HEX = 1;
	public static final String CMD_OFF = "0";
	public static final String CMD_ON = "1";
	/**
	 * The two terminators are different characters, a carriage return (code 13) and '#', so each
	 * command must use the one its caller expects.
	 */
	public static final String CMD_STR_TERMINATOR = "\r";

	public static final String CMD_TERMINATOR = "#";
	 public static final String WAKEUP="W";
	/**
	 * Both constants hold the same string "bTC", so a comparison against either one matches both
	 * names.
	 */
	public static final String ACTIVATE_BLUETOOTH_CONNECTION = "bTC";
	public static final String SET_BLUETOOTH_ACTIVATE_CONNECTION = "bTC";
	/**
	 * Several one-letter codes pair by case: the SET_ code is upper case and its GET_ partner is
	 * the same letter in lower case, as in H/h, S/s, O/o, C/c, U/u, Z/z, L/l and T/t. Comparing
	 * them with equalsIgnoreCase would merge a set code with its get code.
	 */
	public static final String SET_HANDSHAKE_MODE = "H";
	public static final String SET_SYMBOLOGY = "S";
	public static final String SET_BARCODE_OPTION = "O";
	public static final String SET_DATA_FORMAT = "w";
	/**
	 * This pair breaks the case pattern: SET_DATA_FORMAT is the lower-case "w" while the get is
	 * the three-char "GnF".
	 */
	public static final String GET_DATA_FORMAT = "GnF";
	public static final String SET_DATE_TIME = "C";
	public static final String SET_SOFTWARE_TRIGGER = "D";
	public static final String SET_DATA_PROCESS_MODE = "U";
	public static final String GET_HANDSHAKE_MODE = "h";
	public static final String GET_SCAN_TIMEOUT = "t";
	public static final String GET_SYMBOLOGY = "s";
	public static final String GET_BARCODE_OPTION = "o";
	/**
	 * "p" and "P" differ only in case, and both are GET_ codes, so here case does not mark set
	 * versus get.
	 */
	public static final String GET_STORED_BARCODE = "p";
	public static final String GET_SECURITY_LEVEL = "z";
	public static final String GET_MINIMUM_BARCODE_LENGTH = "l";
	public static final String GET_DATE_TIME = "c";
	public static final String GET_DATA_PROCESS_MODE = "u";
	public static final String SET_SECURITY_LEVEL = "Z";
	public static final String GET_BLUETOOTH_MAC_ADDRESS = "bT9";
	public static final String GET_FIRMWARE_VERSION = "V";
	public static final String GET_FIRMWARE_BUILD = "Iv";
	public static final String GET_SERIAL_NUMBER = "M";
	public static final String SET_FACTORY_DEFAULT = "F";
	public static final String SET_ERASE_LAST_STORED_DATA = "e";
	public static final String SET_MINIMUM_BARCODE_LENGTH = "L";
	public static final String SET_LOCK_DATE_TIME_CHANGE = "GD";
	public static final String GET_STORED_BARCODE_ALL = "P";
	public static final String SET_ERASE_MEMORY = "E";
	public static final String SET_SCAN_TIMEOUT = "T";
	public static final String GET_BATTERY_LEVEL = "B";
	public static final String GET_NUMBER_STORED_BARCODE = "N";
	/**
	 * Every Wi-Fi code starts with Gw. Apart from GwQ, each ends in S for the SET_ name and G for
	 * the GET_ name, as in GwPS and GwPG.
	 */
	public static final String GET_WIFI_INSTALLATION_STATUS = "GwQ";
	public static final String SET_WIFI_POWER = "GwPS";
	public static final String GET_WIFI_POWER = "GwPG";
	public static final String SET_WIFI_PROTOCOL = "GwSLS";
	public static final String GET_WIFI_PROTOCOL = "GwSLG";
	public static final String SET_WIFI_AUTO_CONNECT = "GwCS";
	public static final String GET_WIFI_AUTO_CONNECT = "GwCG";
	public static final String SET_WIFI_SSL = "GwSSS";
	public static final String GET_WIFI_SSL = "GwSSG";
	public static final String SET_WIFI_CERTIFICATION = "GwSCS";
	public static final String GET_WIFI_CERTIFICATION = "GwSCG";
	public static final String SET_WIFI_AP_SSID = "GwASS";
	public static final String GET_WIFI_AP_SSID = "GwASG";
	public static final String SET_WIFI_AP_PASSCODE = "GwAPS";
	public static final String GET_WIFI_AP_PASSCODE = "GwAPG";
	public static final String SET_WIFI_SERVER_URL_ADDRESS = "GwSUS";
	public static final String GET_WIFI_SERVER_URL_ADDRESS = "GwSUG";
	public static final String SET_WIFI_SERVER_IP_ADDRESS = "GwSIS";
	public static final String GET_WIFI_SERVER_IP_ADDRESS = "GwSIG";
	public static final String SET_WIFI_SERVER_PORT_NUMBER = "GwSNS";
	public static final String GET_WIFI_SERVER_PORT_NUMBER = "GwSNG";
	public static final String SET_WIFI_SERVER_PAGE = "GwSPS";
	public static final String GET_WIFI_SERVER_PAGE = "GwSPG";
	/**
	 * GX1 and GX0 enable and disable, and the digit 2 marks the status read. Gb0 to Gb2 and GL0 to
	 * GL2 below follow the same 0/1/2 layout, and Gb3 adds a fourth read.
	 */
	public static final String SET_AUTO_MENU_EXIT_ENABLE = "GX1";
	public static final String SET_AUTO_MENU_EXIT_DISABLE = "GX0";
	public static final String GET_AUTO_MENU_EXIT_STATUS = "GX2";
	/**
	 * GuG reads, and GuS1 and GuS0 write, on the same Gu stem. "GuS" followed by CMD_ON gives
	 * exactly ENABLE_ALL_BUTTONS.
	 */
	public static final String GET_CURRENT_KDC_BUTTON_STATUS = "GuG";
	public static final String SET_BUTTON_LOCK = "GB1";
	public static final String SET_BUTTON_UNLOCK = "GB0";
	public static final String SET_SCAN_BUTTON_LOCK = "GNS";
	public static final String ENABLE_ALL_BUTTONS = "GuS1";
	public static final String DISABLE_ALL_BUTTONS = "GuS0";
	public static final String SET_CUSTOM_VIBRATION = "GMVC";
	public static final String SET_CUSTOM_BEEP_TONE = "GMBC";
	/**
	 * GbVG and GbVS share the GbV stem with the volume codes GbV0 and GbV1 below, so only the
	 * character after GbV separates vibrator from volume.
	 */
	public static final String GET_VIBRATOR = "GbVG";
	public static final String SET_VIBRATOR = "GbVS";
	public static final String GET_BEEPER_ON_SCAN = "GbSG";
	public static final String SET_BEEPER_ON_SCAN = "GbSS";
	public static final String SET_BEEPER_OFF = "Gb0";
	public static final String SET_BEEPER_ON = "Gb1";
	public static final String GET_BEEPER_SETTING = "Gb2";
	public static final String GET_BEEPER_VOLUME_SETTING = "Gb3";
	public static final String SET_BEEPER_VOLUME_LOW = "GbV0";
	public static final String SET_BEEPER_VOLUME_HIGH = "GbV1";
	public static final String ENABLE_ENTER_KEY_FUNCTION = "GESE";
	public static final String IS_ENTER_KEY_FUNCTION_ENABLED = "GEGE";
	public static final String ENABLE_EXTEND_KEYPAD = "GESX";
	public static final String IS_EXTEND_KEYPAD_ENABLED = "GEGX";
	public static final String ENABLE_KEYPAD = "GkNS";
	public static final String IS_KEYPAD_ENABLED = "GkNG";
	/**
	 * Each _ENABLE/_DISABLE code in this area is its stem plus CMD_ON or CMD_OFF. For example
	 * "GnDS" + "1" gives "GnDS1", and the same holds for GIMS, GnES and GtSM.
	 */
	public static final String SET_DUPLICATE_CHECK_ENABLE = "GnDS1";
	public static final String SET_DUPLICATE_CHECK_DISABLE = "GnDS0";
	public static final String GET_DUPLICATE_CHECK = "GnDG";
	public static final String SET_HHP_MENU_BARCODE_STATE = "GnBS";
	public static final String GET_HHP_MENU_BARCODE_STATE = "GnBG";
	public static final String SET_TERMINATION_CHARACTER = "GTS";
	public static final String GET_TERMINATION_CHARACTER = "GTG";
	/**
	 * GhCG and GhcG, and GhCS and GhcS, differ only in the case of one letter, so these four codes
	 * must be compared case-sensitively.
	 */
	public static final String GET_CONNECTION_MODE = "GhCG";
	public static final String GET_CONNECTION_MODE_IN_OTG = "GhcG";
	public static final String SET_CONNECTION_MODE = "GhCS";
	public static final String SET_CONNECTION_MODE_IN_OTG = "GhcS";
	public static final String SET_IMAGE_CAPTURE_ENABLE = "GIMS1";
	public static final String SET_IMAGE_CAPTURE_DISABLE = "GIMS0";
	public static final String GET_IMAGE_CAPTURE_SETTING = "GIMG";
	public static final String GET_IMAGE_FORMAT = "GIFG";
	public static final String SET_IMAGE_FORMAT = "GIFS";
	public static final String GET_IMAGE_PIXEL_DEPTH = "GIDG";
	public static final String SET_IMAGE_PIXEL_DEPTH = "GIDS";
	public static final String SET_IMAGE_SNAP_SHIP = "GINH";
	public static final String IS_CURRENT_MFI_MODE_ENABLED = "GfG";
	public static final String ENABLE_CURRENT_MFI_MODE = "GfS";
	public static final String SET_AUTO_ERASE_ENABLE = "GnES1";
	public static final String SET_AUTO_ERASE_DISABLE = "GnES0";
	public static final String GET_AUTO_ERASE_SETTING = "GnEG";
	public static final String READ_TEST_DATA = "GoBP";
	public static final String GET_TEST_DATA_SIZE = "GoBG";
	public static final String SET_TEST_DATA_SIZE = "GoBS";
	public static final String SET_DISPLAY_MESSAGE = "GMT";
	public static final String SET_DISPLAY_MESSAGE_AND_GET_CONFIRM = "GMQ";
	public static final String SET_DISPLAY_BITMAP = "GMd";
	public static final String SET_DISPLAY_BITMAP_AFTER_CLEAR = "GMD";
	public static final String SET_DISPLAY_CLEAR = "GMC0";
	public static final String SET_SUCCESS_ALERT_BEEP = "GMB1";
	public static final String SET_FAILURE_ALERT_BEEP = "GMB0";
	public static final String SET_LED_STATE = "GML";
	public static final String SET_AUTO_TRIGGER_MODE_ENABLE = "GtSM1";
	public static final String SET_AUTO_TRIGGER_MODE_DISABLE = "GtSM0";
	public static final String SET_AUTO_TRIGGER_REREAD_DELAY = "GtSD";
	public static final String GET_AUTO_TRIGGER_MODE = "GtGM";
	public static final String GET_AUTO_TRIGGER_REREAD_DELAY = "GtGD";
	public static final String SET_MENU_PASSWORD_NONE = "GW0";
	public static final String SET_MENU_PASSWORD = "GW1";
	public static final String SET_START_SYNCHRONIZATION = "GS1";
	public static final String SET_FINISH_SYNCHRONIZATION = "GS0";
	public static final String SET_DISPLAY_MEMORY_STATUS = "GY3";
	/**
	 * GY and GM are prefixes of longer codes in this class: GY of GY0 to GY5, and GM of display
	 * codes such as GMT and GMS. A startsWith test on the shorter code would therefore also match
	 * the longer ones.
	 */
	public static final String SET_DISPLAY_FORMAT = "GY";
	public static final String SET_DISPLAY_DATA_TYPE_BATTERY_STATUS = "GY2";
	public static final String SET_DISPLAY_DATA_TIME_BATTERY_STATUS = "GY1";
	public static final String SET_DISPLAY_DATA_TYPE_TIME = "GY0";
	public static final String SET_DISPLAY_BARCODE_ONLY = "GY5";
	public static final String SET_DISPLAY_GPS_DATA = "GY4";
	public static final String SET_DISPLAY_POSITION = "GM";
	public static final String SET_DISPLAY_MESSAGE_FONT_SIZE = "GMf";
	public static final String SET_DISPLAY_MESSAGE_DURATION = "GMS";
	public static final String SET_DISPLAY_MESSAGE_TEXT_ATTRIBUTE = "GMR";
	public static final String SET_DISPLAY_PORT_CONNECTION_STATUS = "GC";
	public static final String GET_BLUETOOTH_PROFILE = "bTcG";
	/**
	 * bTc is the prefix of the five profile codes below and of bTcG. Their trailing digits do not
	 * follow declaration order: SPP is 0, HIDIOS 1, IPHONE 2, SPP2 3 and HID 4.
	 */
	public static final String SET_BLUETOOTH_PROFILE = "bTc";
	public static final String SET_BLUETOOTH_PROFILE_SPP = "bTc0";
	public static final String SET_BLUETOOTH_PROFILE_IPHONE = "bTc2";
	public static final String SET_BLUETOOTH_PROFILE_HID = "bTc4";
	public static final String SET_BLUETOOTH_PROFILE_HIDIOS = "bTc1";
	public static final String SET_BLUETOOTH_PROFILE_SPP2 = "bTc3";
	public static final String SET_NFC_EXTENDED_FORMAT = "GRfS";
	public static final String GET_NFC_EXTENDED_FORMAT = "GRfG";
	public static final String SET_NFC_DATA_FORMAT = "GRDS";
	public static final String GET_NFC_DATA_FORMAT = "GRDG";
	public static final String SET_NFC_DATA_INTO_TAG = "GRW";
	public static final String SET_PARTIAL_DATA_ACTION = "GEST";
	public static final String SET_PARTIAL_DATA_START_POSITION = "GESO";
	public static final String SET_PARTIAL_DATA_LENGTH = "GESL";
	public static final String SET_DATA_PREFIX = "GESP";
	public static final String SET_DATA_SUFFIX = "GESS";

	public static final String GET_PARTIAL_DATA_ACTION = "GEGT";
	public static final String GET_PARTIAL_DATA_START_POSITION = "GEGO";
	public static final String GET_PARTIAL_DATA_LENGTH = "GEGL";
	public static final String GET_DATA_PREFIX = "GEGP";
	public static final String GET_DATA_SUFFIX = "GEGS";
	/**
	 * The get code Gpt2 extends the set code Gpt by the digit 2. Gps and Gpl have no get
	 * counterpart declared here.
	 */
	public static final String SET_DISPLAY_PARTIAL_DATA_ACTION = "Gpt";
	public static final String GET_DISPLAY_PARTIAL_DATA_ACTION = "Gpt2";
	public static final String SET_DISPLAY_PARTIAL_DATA_START_POSITION = "Gps";
	public static final String SET_DISPLAY_PARTIAL_DATA_LENGTH = "Gpl";
	public static final String SET_DISPLAY_SCROLL_DISABLE = "GL0";
	public static final String SET_DISPLAY_SCROLL_ENABLE = "GL1";
	public static final String GET_DISPLAY_SCROLL_ENABLE = "GL2";
	public static final String SET_GPS_MODULE_POWER = "GG1";
	public static final String SET_GPS_BYPASS_DATA_MODE = "GG2";
	public static final String SET_GPS_AUTO_POWER_OFF = "GG5";
	public static final String SET_GPS_SIGNAL_ACQUIRING_TEST = "GG4";
	/**
	 * In the GG6 and GG7 codes the stem is followed by G for get and S for set, while GG1 to GG5
	 * have no get form declared.
	 */
	public static final String GET_GPS_POWER_MODE = "GG6G";
	public static final String SET_GPS_POWER_MODE = "GG6S";
	public static final String GET_AUTO_POWER_OFF_TIMEOUT = "GG7G";
	public static final String SET_AUTO_POWER_OFF_TIMEOUT = "GG7S";
	public static final String SET_GPS_MODULE_RESET = "GG3";
	public static final String GET_BLUETOOTH_OPTION = "bT0";
	/**
	 * bT70/bT71 and bTO0/bTO1 use the trailing 0 for the get and 1 for the set, unlike the
	 * 0-disable/1-enable use elsewhere in this class.
	 */
	public static final String GET_BLUETOOTH_AUTO_POWER_OFF_TIMEOUT = "bT70";
	public static final String SET_BLUETOOTH_AUTO_POWER_OFF_TIMEOUT = "bT71";
	public static final String SET_BLUETOOTH_MAC_ADDRESS = "bTD";
	public static final String SET_BLUETOOTH_PIN = "bTE";
	public static final String SET_BLUETOOTH_PIN2 = "bTP";
	public static final String GET_BLUETOOTH_AUTO_POWER_ON_DELAY = "bTO0";
	public static final String SET_BLUETOOTH_AUTO_POWER_ON_DELAY = "bTO1";
	public static final String GET_BLUETOOTH_FIRMWARE_VERSION = "bTV";
	public static final String SET_BLUETOOTH_SLAVE_MODE = "bTA0";
	public static final String SET_BLUETOOTH_MASTER_MODE = "bTA1";
	public static final String SET_BLUETOOTH_TOGGLE = "bTHA";
	public static final String SET_BLUETOOTH_POWER = "bT1";
	public static final String SET_BLUETOOTH_AUTO_CONNECT = "bT3";
	public static final String SET_BLUETOOTH_PAIRING = "bT2";
	public static final String SET_BLUETOOTH_AUTO_POWER_ON = "bT4";
	public static final String SET_BLUETOOTH_AUTO_POWER_OFF = "bT5";
	public static final String SET_BLUETOOTH_BEEP_WARNING = "bT6";
	public static final String SET_BLUETOOTH_POWER_OFF_MESSAGE_DISABLE = "bT80";
	public static final String SET_BLUETOOTH_POWER_OFF_MESSAGE_ENABLE = "bT81";
	public static final String SET_BLUETOOTH_DISCONNECT_BUTTON = "bTdS";
	public static final String GET_BLUETOOTH_DISCONNECT_BUTTON = "bTdG";
	/**
	 * SET_BLUETOOTH_WAKEUP_NULL_* and SET_LEADING_NULL_BYTES_* below hold identical strings, bTW1
	 * and bTW0, so either pair of names yields the same command.
	 */
	public static final String SET_BLUETOOTH_WAKEUP_NULL_ENABLE = "bTW1";
	public static final String SET_BLUETOOTH_WAKEUP_NULL_DISABLE = "bTW0";
	public static final String SET_AUTO_RECONNECT = "bTRS";
	public static final String GET_AUTO_RECONNECT = "bTRG";
	public static final String SET_CONFIRM_TO_SEND_ENABLE = "bTS1";
	public static final String SET_CONFIRM_TO_SEND_DISABLE = "bTS0";
	public static final String SET_LEADING_NULL_BYTES_ENABLE = "bTW1";
	public static final String SET_LEADING_NULL_BYTES_DISABLE = "bTW0";
	public static final String GET_CHARGING_PHONE_STATUS = "GhPG";
	public static final String SET_CHARGING_PHONE_STATUS = "GhPS";
	/**
	 * GhTG and GhTS differ from the HID auto lock codes GHTG and GHTS only in the case of the h.
	 */
	public static final String GET_CHARGING_PHONE_THRESHOLD = "GhTG";
	public static final String SET_CHARGING_PHONE_THRESHOLD = "GhTS";
	public static final String SET_KDC_MODE = "GKS";
	public static final String GET_KDC_MODE = "GKG";
	public static final String GET_IOS_AUTHENTICACTION_CHIP_INSTALLED_OR_NOT = "Gi";
	public static final String SET_NFC_POWER_ENABLE = "GRNS";
	public static final String GET_NFC_POWER_ENABLE = "GRNG";
	/**
	 * SET_NFC_UID_ONLY is the bare stem, and appending CMD_ON or CMD_OFF gives exactly the _ENABLE
	 * or _DISABLE string below.
	 */
	public static final String SET_NFC_UID_ONLY = "GRFS";
	public static final String SET_NFC_UID_ONLY_ENABLE = "GRFS1";
	public static final String SET_NFC_UID_ONLY_DISABLE = "GRFS0";
	public static final String GET_NFC_UID_ONLY_ENABLE = "GRFG";
	public static final String SET_UHF_POWER = "GRUPS";
	public static final String GET_UHF_POWER = "GRUPG";
	public static final String SET_UHF_POWER_LEVEL = "GRUAS";
	public static final String GET_UHF_POWER_LEVEL = "GRUAG";
	public static final String SET_UHF_POWER_ON_TIME = "GRUOS";
	public static final String SET_UHF_POWER_OFF_TIME = "GRUFS";
	public static final String GET_UHF_POWER_ON_TIME = "GRUOG";
	public static final String GET_UHF_POWER_OFF_TIME = "GRUFG";
	public static final String SET_UHF_DATA_FORMAT = "GRUDS";
	public static final String GET_UHF_DATA_FORMAT = "GRUDG";
	/**
	 * The MSR codes share the stem GnM. The next letters pick the field, with P plus T, O or L for
	 * the partial-data ones, and a final S or G picks set or get.
	 */
	public static final String SET_MSR_TRACK_SELECTION = "GnMTS";
	public static final String GET_MSR_TRACK_SELECTION = "GnMTG";
	public static final String SET_MSR_PARTIAL_DATA_ACTION = "GnMPTS";
	public static final String GET_MSR_PARTIAL_DATA_ACTION = "GnMPTG";
	public static final String SET_MSR_PARTIAL_DATA_START_POSITION = "GnMPOS";
	public static final String GET_MSR_PARTIAL_DATA_START_POSITION = "GnMPOG";
	public static final String SET_MSR_PARTIAL_DATA_LENGTH = "GnMPLS";
	public static final String GET_MSR_PARTIAL_DATA_LENGTH = "GnMPLG";
	public static final String SET_MSR_DATA_TYPE = "GnMDS";
	public static final String GET_MSR_DATA_TYPE = "GnMDG";
	public static final String SET_MSR_CARD_TYPE = "GnMYS";
	public static final String GET_MSR_CARD_TYPE = "GnMYG";
	public static final String SET_MSR_DATA_ENCRYPT_MODE = "GnMES";
	public static final String GET_MSR_DATA_ENCRYPT_MODE = "GnMEG";
	public static final String SET_MSR_TRACK_SEPARATOR = "GnMSS";
	public static final String GET_MSR_TRACK_SEPARATOR = "GnMSG";
	public static final String SET_MSR_ERROR_BEEP = "GnMBS";
	public static final String GET_MSR_ERROR_BEEP = "GnMBG";
	/**
	 * GnMkS/GnMkG and GnMKS/GnMKG differ only in the case of the k, one pair for key length and
	 * one for the key itself.
	 */
	public static final String SET_AES_KEY_LENGTH = "GnMkS";
	public static final String GET_AES_KEY_LENGTH = "GnMkG";
	public static final String SET_AES_KEY = "GnMKS";
	public static final String GET_AES_KEY = "GnMKG";
	public static final String SET_LOCK_PARTIAL_DISPLAY_MENU_ENTRY = "Gpm1";
	public static final String SET_UNLOCK_PARTIAL_DISPLAY_MENU_ENTRY = "Gpm0";
	public static final String GET_CURRENT_DB_MEMORY_SIZE = "GFM";
	/**
	 * Three codes share the stem GFC: a final G reads, S writes, and C is the confirmation code.
	 */
	public static final String GET_MEMORY_COFIGURATION = "GFCG";
	public static final String SET_MEMORY_COFIGURATION = "GFCS";
	public static final String CONFIRM_MEMORY_CONFIGURATION_CHANGE = "GFCC";
	public static final String GET_HID_INITIAL_DELAY = "GndBG";
	public static final String SET_HID_INITIAL_DELAY = "GndBS";
	public static final String GET_HID_INTER_CHARATER_DELAY = "GndCG";
	public static final String SET_HID_INTER_CHARATER_DELAY = "GndCS";
	public static final String GET_HID_CONTROL_CHARATER_MODE = "GnCG";
	public static final String SET_HID_CONTROL_CHARATER_MODE = "GnCS";
	public static final String GET_HID_KEYBOARD_LAYOUT = "GHKG";
	public static final String SET_HID_KEYBOARD_LAYOUT = "GHKS";
	public static final String SET_HID_REPLACEMENT_CHAR_OF_CONTROL_CHAR = "GHRS";
	public static final String GET_HID_REPLACEMENT_CHAR_OF_CONTROL_CHAR = "GHRG";
	public static final String GET_HID_AUTO_LOCK_TIME = "GHTG";
	public static final String SET_HID_AUTO_LOCK_TIME = "GHTS";
	public static final String GET_SLEEP_TIMEOUT = "GnTG";
	public static final String SET_SLEEP_TIMEOUT = "GnTS";
	/**
	 * GnS1 is a get code even though it ends in 1, the digit that marks enable elsewhere in this
	 * class.
	 */
	public static final String GET_MEMORY_LEFT = "GnS1";
	public static final String GET_AIM_ID_SETTING = "GEGA";
	public static final String SET_AIM_ID_SETTING = "GESA";
	/**
	 * Eight single-bit flags from 1 to 128, one per bit of a byte, which can be OR-ed into an int
	 * and tested with &. For example, BLUETOOTH_POWER | BLUETOOTH_AUTO_CONNECT is 2 | 8 = 10, and
	 * 10 & BLUETOOTH_BEEP_WARNING is 0. All eight together sum to 255.
	 */
	static class Options {
		static final int BLUETOOTH_TOGGLE = 1;
		static final int BLUETOOTH_POWER = 2;
		static final int BLUETOOTH_POWER_MESSAGE = 4;
		static final int BLUETOOTH_AUTO_CONNECT = 8;
		static final int BLUETOOTH_AUTO_POWER_ON = 16;
		static final int BLUETOOTH_AUTO_POWER_OFF = 32;
		static final int BLUETOOTH_BEEP_WARNING = 64;
		static final int BLUETOOTH_WAKEUP_NULLS = 128;

		/**
		 * An empty package-private constructor that does nothing, since every member is a static
		 * constant.
		 */
		Options() {
		}
	}
}

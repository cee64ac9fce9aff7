/*
 * Splits a char array at newlines and assigns the pieces, in a fixed order, to the static text
 * fields that the rest of the program reads. The upper-case constants are never loaded. Every
 * lower-case field stays null until load runs.
 */
package unnamed;

/**
 * The UI texts. load() fills the lower-case fields from /locenum.txt, one text a line in the order
 * of the assignments below; the upper-case ones are fixed.
 */
public final class UiStrings {
	/**
	 * These constants keep their values whatever load is given.
	 */
	public static final String BOOKS = "[Books]/", ROOTS = "Roots", LOADING = "Loading...",
			CONVERT_ABORTED = "Conversion aborted", DELETE_CONFIRM = "Delete file?", FB2_CONVERT = "FB2 conversion";

	/**
	 * The order of these names is not what matters; the index each one gets in load decides which
	 * line of the text it receives.
	 */
	public static String labelSelect, labelBack, labelMenu, labelGoTo, labelItem, labelQuit, labelHelp,
			labelDelete, labelReset, openErrorTitle, pinTitle, wrongPinText, savedText, notFoundTitle,
			exportDoneText, valueRequiredText, invalidValueText, keysLockedText, pressKeyText,
			keyNotAllowedText, keyCodeText, closeHintText, fireKeyLabel, rightKeyLabel, upKeyLabel,
			leftKeyLabel, downKeyLabel, keyCodeLabel, lineUpLabel, lineDownLabel, pageUpLabel,
			pageDownLabel, selectLabel, selectLastLabel, closeMenuLabel, positionLabel, chapterLabel,
			filePositionLabel, modeNormalText, modeOnText, modeOffText, encodingDefaultLabel,
			encodingUnicodeLabel, encodingUnicodeBeLabel, libraryFolderMissingText, keyTestText;

	public static void load(char[] text) {
		// The 46 slots match the 46 fields assigned below, s[0] to s[45].
		String[] s = new String[46];
		int n = 0, from = 0;
		// A line counts only once its '\n' is seen, so text after the last newline is dropped. The
		// loop also stops after 46 lines. For "Select\nBack" only s[0] = "Select" is set;
		// labelBack and every later field stay null.
		for (int i = 0; i < text.length && n < s.length; i++) {
			if (text[i] == '\n') {
				// Only '\n' splits, so with "\r\n" line ends each text keeps a trailing '\r'.
				s[n++] = new String(text, from, i - from);
				from = i + 1;
			}
		}
		// Any slot that no line reached is null, and so is the field given that slot.
		labelSelect = s[0]; labelBack = s[1]; labelMenu = s[2]; labelGoTo = s[3]; labelItem = s[4];
		labelQuit = s[5]; labelHelp = s[6]; labelDelete = s[7]; labelReset = s[8]; openErrorTitle = s[9];
		pinTitle = s[10]; wrongPinText = s[11]; savedText = s[12]; notFoundTitle = s[13];
		exportDoneText = s[14]; valueRequiredText = s[15]; invalidValueText = s[16]; keysLockedText = s[17];
		pressKeyText = s[18]; keyNotAllowedText = s[19]; keyCodeText = s[20]; closeHintText = s[21];
		fireKeyLabel = s[22]; rightKeyLabel = s[23]; upKeyLabel = s[24]; leftKeyLabel = s[25];
		downKeyLabel = s[26]; keyCodeLabel = s[27]; lineUpLabel = s[28]; lineDownLabel = s[29];
		pageUpLabel = s[30]; pageDownLabel = s[31]; selectLabel = s[32]; selectLastLabel = s[33];
		closeMenuLabel = s[34]; positionLabel = s[35]; chapterLabel = s[36]; filePositionLabel = s[37];
		modeNormalText = s[38]; modeOnText = s[39]; modeOffText = s[40]; encodingDefaultLabel = s[41];
		encodingUnicodeLabel = s[42]; encodingUnicodeBeLabel = s[43]; libraryFolderMissingText = s[44];
		keyTestText = s[45];
	}
}

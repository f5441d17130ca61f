package nfc;

/**
 * An NFC reading handed to ICoreCommandProcessor.ProcessNFCReading.
 */
public class NfcTag {
}

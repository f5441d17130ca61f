package binaries;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;

/**
 * A file kept in the Binaries table: uploaded under its type's remote folder, or downloaded and
 * written locally.
 */
public class beBinary {

    public String GUID = "";
    public String LocalPath = "";
    public String FileName = "";
    public String Extension = "";
    public enumBinaryType TypeID = enumBinaryType.IMAGE;
    public int Attempts = 0;
    public int TransferID = 0;
    public byte[] Bytes = null;

    /**
     * Writes Bytes to LocalPath, or when it is empty to <files dir>/<remote folder>/<FileName or
     * GUID>, creating the folders, and keeps the path in LocalPath. The throws clause is the one
     * MobileSync.downloadFile's catch expects.
     */
    public boolean WriteBinaryFile() throws JSONException {

        try {

            File file;
            if (LocalPath != null && !LocalPath.equals(""))
                file = new File(LocalPath);
            else
                file = new File(new File(Registry.GetInstance().getFilesDir(), TypeID.GetRemoteFolder()), (FileName != null && !FileName.equals("")) ? FileName : GUID);

            file.getParentFile().mkdirs();
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(Bytes);
            } finally {
                output.close();
            }

            LocalPath = file.getPath();
            return true;

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "WriteBinaryFile");
            return false;

        }
    }

    public enum enumBinaryType {
        IMAGE(1, "images/"), DOCUMENT(2, "documents/"), SIGNATURE(3, "signatures/");

        private int value;
        private String remoteFolder;

        enumBinaryType(int value, String remoteFolder) {
            this.value = value;
            this.remoteFolder = remoteFolder;
        }

        public int getValue() {
            return value;
        }

        public String GetRemoteFolder() {
            return remoteFolder;
        }

        /**
         * An unknown value gives IMAGE.
         */
        public static enumBinaryType fromInteger(int value) {
            for (enumBinaryType item : enumBinaryType.values()) {
                if (item.getValue() == value)
                    return item;
            }
            return IMAGE;
        }
    }
}

/*
 * Lists the upload and download states of a file transfer, and stores them in the database as
 * their ordinal through the nested greenDAO PropertyConverter.
 */
package velvirio.cn.message.model;

import org.greenrobot.greendao.converter.PropertyConverter;

public enum FileTransState {
    STATE_BEFORE_UPLOAD,
    STATE_UPLOADING,
    STATE_UPLOAD_DONE,
    STATE_UPLOAD_FAILED,
    STATE_BEFORE_DOWNLOAD,
    STATE_DOWNLOADING,
    STATE_DOWNLOAD_DONE,
    STATE_DOWNLOAD_FAILED;

    /**
     * Maps a stored index back to a constant. For example, 2 gives STATE_UPLOAD_DONE, while null,
     * -1 or 8 give null.
     */
    public static FileTransState convert(Integer index) {
        if (index != null) {
            int len = values().length;
            if (index >= 0 && index < len) {
                return values()[index];
            }
        }

        return null;
    }

    public static class FileTransStateConverter implements PropertyConverter<FileTransState, Integer> {

        @Override
        public FileTransState convertToEntityProperty(Integer databaseValue) {
            return convert(databaseValue);
        }

        @Override
        public Integer convertToDatabaseValue(FileTransState entityProperty) {
            // Stores the ordinal, so reordering or inserting constants changes the meaning of
            // values already saved.
            return entityProperty.ordinal();
        }
    }
}

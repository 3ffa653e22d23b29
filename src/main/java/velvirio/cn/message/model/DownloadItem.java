/*
 * Holds one file download as public mutable fields: the type, uuid, server path, local target file
 * and an optional file name.
 */
package velvirio.cn.message.model;

import java.io.File;

public class DownloadItem {

    public int type;
    public String uuid;
    public String serverPath;
    public File localFile;
    public String fileName;

    /**
     * fileName is not set here and stays null until a caller assigns it.
     */
    public DownloadItem(int type, String uuid, String serverPath, File localFile) {
        this.type = type;
        this.uuid = uuid;
        this.serverPath = serverPath;
        this.localFile = localFile;
    }
}

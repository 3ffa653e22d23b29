/*
 * Preferred video sizes, each tied to an integer code that getValue and toString expose and
 * fromTMedia maps back to a constant.
 */
package cn.jaldevel.sc_sip;

public enum PrefVideoSize {
    VideoSizeCif(0),//CIF (352x288)
    VideoSize4Cif(1),//4CIF(704x576)
    VideoSize720p(2),//720P  (1280x720)
    VideoSize1080p(3);//1080P ：1920 × 1080
    int value;

    PrefVideoSize(int value) {
        this.value = value;
    }

    static PrefVideoSize fromTMedia(int value) {
        switch (value) {
            case 0:
                return VideoSizeCif;
            case 1:
                return VideoSize4Cif;
            case 2:
                return VideoSize720p;
            case 3:
                return VideoSize1080p;
        }
        // Any other code, such as 7 or -1, falls back to VideoSizeCif.
        return VideoSizeCif;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints the code, so VideoSize720p gives "2", not its name.
        return value + "";
    }
}

package velvirio.cn.sc_base;

/**
 * @Description: 汉字转拼音解析器(单例)
 */
public class CharacterParser {

    private static final CharacterParser instance = new CharacterParser();

    private CharacterParser() {
    }

    public static CharacterParser getInstance() {
        return instance;
    }
}

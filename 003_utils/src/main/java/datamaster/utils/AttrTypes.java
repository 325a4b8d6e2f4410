/*
 * Classifies integer attribute type codes into overlapping groups (numeric, textual, link, table,
 * complex) through static predicates that build on one another. Two helpers also return fixed
 * lists of codes.
 */
package datamaster.utils;

import java.util.List;

public final class AttrTypes {
    /**
     * The codes are not contiguous: 6, 10 and 12–15 are unused. Range checks such as canHasDefFlag
     * therefore depend on these exact values.
     */
    public static final int STR = 0,    //строка
                    INT = 1,    //целое число
                    TXT = 2,    //текст
                    DICT = 3,   //словарь
                    DATE = 4,   //дата/время
                    FLAG = 5,   //флаг
                    TABLE = 7,  //таблица с дочерними
                    LINK = 8,   //ссылка
                    LINK_TABLE = 9, //ссылочная таблица (запрос к БД)
                    DBL = 11, //вещественное число
                    IMG = 16, 
                    SEARCH_TABLE = 17,  //динамич.таблица, fix-only для поисковых фильтров
                    BUTTON = 18,    //кнопка запуска
                    FUNCTION = 501;

    /**
     * Attr types could be logically grouped here
     */
    public static boolean isNumeric(int atp) {
        return (atp == INT || atp == DBL);
    }

    public static boolean isNumericDate(int atp) {
        return isNumeric(atp) || atp == DATE;
    }

    public static boolean isStrTxt(int atp) {
        return atp == STR || atp == TXT;
    }

    public static boolean isStringable(int atp) {
        return atp == STR || atp == DICT;
    }

    public static boolean isTextual(int atp) {
        return isStringable(atp) || atp == TXT;
    }

    public static boolean isIntFlag(int atp) {
        return atp == INT || atp == FLAG;
    }

    public static boolean isIntable(int atp) {
        return isIntFlag(atp) || atp == LINK;
    }

    public static boolean isLink(int atp) {
        return atp == LINK || atp == LINK_TABLE;
    }
    
    public static boolean isTable(int atp) {
        return atp == TABLE || atp == SEARCH_TABLE;
    }

    /**
     * This covers every code not handled by the simpler groups: buttons, functions, images, both
     * link kinds and both table kinds.
     */
    public static boolean isComplex(int atp) {
        return atp == BUTTON || atp == FUNCTION || atp == IMG || isLink(atp) || isTable(atp);
    }

    /**
     * atp <= TABLE accepts every code from STR (0) up to TABLE (7), plus any negative value. DBL
     * (11) lies above that range, so it is added explicitly.
     */
    public static boolean canHasDefFlag(int atp) {
        return atp <= TABLE || atp == DBL;
    }

    /**
     * For example, LINK (8) and IMG (16) fail canHasDefFlag, so they are added here. LINK_TABLE
     * (9) is still rejected.
     */
    public static boolean canBeChild(int atp) {
        return canHasDefFlag(atp) || atp == LINK || atp == IMG;
    }

    public static boolean hasExtraSettings(int atp) {
        return isTable(atp) || isLink(atp) || atp == BUTTON;
    }
    
    /**
     * FUNCTION is left out of this list, although isComplex accepts it.
     */
    public static List<Integer> allowedTypes() {
        return List.of(STR, INT, TXT, DICT, DATE, FLAG, TABLE, LINK, LINK_TABLE, DBL, IMG, SEARCH_TABLE, BUTTON);
    }
    
    private static List<Integer> simpleList = null;
    /**
     * The list is built on the first call and the same instance is returned afterwards. List.of
     * makes it unmodifiable.
     */
    public static List<Integer> simpleTypes() {
        if (simpleList == null) {
            simpleList = List.of(DATE, FLAG, DBL, INT, DICT, STR, TXT);
        }
        
        return simpleList;
    }
}

/*
 * Keys of the query rule configuration. They cover a source entity with filter condition, a match
 * entry that pairs level dimension fields with source fields in direct or grouped mode, an order
 * entry, and a level entry that maps level fields to source fields. Most fields come as a name and
 * key pair, for example SRCFIELD and SRCFIELDKEY.
 */
package kd.scmc.invp.common.consts;

/**
 * 查询规则配置
 *
 *
 */
public class InvpQueryRuleConst {
	public static final String DT = "invp_queryrule";

	public static final String SRCENTITY = "srcentity";

	public static final String SRCFIELD = "srcfield";

	public static final String SRCFIELDKEY = "srcfieldkey";

	public static final String SRCFILTERCONDITION = "srcfiltercondition";

	/**
	 * SRCFILTERJSON and SRCFILTERFORMULA share the _tag suffix and differ only in their middle
	 * part.
	 */
	public static final String SRCFILTERJSON = "srcfilterjson_tag";

	public static final String SRCFILTERFORMULA = "srcfilterformula_tag";

	public static final String MATCHENTRY = "matchentry";

	public static final String LEVELDIMENSION = "leveldimension";

	public static final String LDMATCHFIELD = "ldmatchfield";

	public static final String LDMATCHFIELDKEY = "ldmatchfieldkey";

	public static final String SRCMATCHFIELD = "srcmatchfield";

	public static final String SRCMATCHFIELDKEY = "srcmatchfieldkey";

	/**
	 * Holds the same value as MATCH_GROUP, so the two refer to one field.
	 */
	public static final String MATCHGROUP = "matchgroup";

	/**
	 * Takes the values MATCH_TYPE_DIR "A" or MATCH_TYPE_GROUP "B".
	 */
	public static final String MATCHTYPE = "matchtype";

	/** 直接匹配 */
	public static final String MATCH_TYPE_DIR = "A";

	/** 组合匹配 */
	public static final String MATCH_TYPE_GROUP = "B";

	public static final String MATCH_GROUP = "matchgroup";

	/**
	 * LETTER_LEFT_BRACKET and LETTER_RIGHT_BRACKET are the literal bracket characters.
	 * LEFT_BRACKET and RIGHT_BRACKET are field keys.
	 */
	public static final String LETTER_LEFT_BRACKET = "(";

	public static final String LETTER_RIGHT_BRACKET = ")";
	
	/** 左括号 */
	public static final String LEFT_BRACKET = "leftbracket";

	/** 右括号 */
	public static final String RIGHT_BRACKET = "rightbracket";
	
	/** 排序 */
	public static final String ORDERENTRY = "orderentry";
	
	public static final String ORDERFIELD = "orderfield";
	
	public static final String ORDERFIELDKEY = "orderfieldkey";
	public static final String ORDER = "order";
	
	/** 查询设置-分录 */
	public static final String LEVEL_ENTRY = "levelentity";

	/**
	 * LEVEL_FIELD and LEVEL_KEY name the level-table side, and LEVEL_SRC_FIELD and LEVEL_SRC_KEY
	 * name the source side of the same entry row.
	 */
	public static final String LEVEL_FIELD = "levelfield";
	
	public static final String LEVEL_KEY = "levelkey";
	
	public static final String LEVEL_SRC_FIELD = "levelsrcfield";
	
	public static final String LEVEL_SRC_KEY = "levelsrckey";
	
	/** 查询条件页签标识 */
	public static final String LEVEL_TAB = "leveltab";
}

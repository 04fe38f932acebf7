/*
 * Holds one alarm rule: the level factor's field and display name, the condition text set for it,
 * and the ids of the users who receive the alarm. It only carries values and checks none of them.
 */
package kd.scmc.invp.business.pojo;

import java.util.Set;

/**
 * 告警条件配置bean
 */
public class WarnConfig {

	/**
	 * 等级因子属性字段名
	 */
	private String levelFactorField;
	/**
	 * 等级因子属性名
	 */
	private String levelFactorName;
	/**
	 * 设置的告警条件
	 */
	private String warnCondition;

	/**
	 * 接收人
	 */
	private Set<Long> receiveUserIds;

	/**
	 * @param levelFactorField 等级因子属性字段名
	 * @param levelFactorName 等级因子属性名
	 * @param warnCondition 告警条件
	 * @param receiveUserIds 接收人
	 */
	public WarnConfig(String levelFactorField, String levelFactorName, String warnCondition, Set<Long> receiveUserIds) {
		super();
		// Values are stored as passed, including null. The receiver id set is kept by reference,
		// so changes made through the caller's set or getReceiveUserIds are seen by both.
		this.levelFactorField = levelFactorField;
		this.levelFactorName = levelFactorName;
		this.warnCondition = warnCondition;
		this.receiveUserIds = receiveUserIds;
	}

	public String getLevelFactorField() {
		return levelFactorField;
	}

	public void setLevelFactorField(String levelFactorField) {
		this.levelFactorField = levelFactorField;
	}

	public String getWarnCondition() {
		return warnCondition;
	}

	public void setWarnCondition(String warnCondition) {
		this.warnCondition = warnCondition;
	}

	public Set<Long> getReceiveUserIds() {
		return receiveUserIds;
	}

	public void setReceiveUserIds(Set<Long> receiveUserIds) {
		this.receiveUserIds = receiveUserIds;
	}

	public String getLevelFactorName() {
		return levelFactorName;
	}

	public void setLevelFactorName(String levelFactorName) {
		this.levelFactorName = levelFactorName;
	}

	@Override
	public String toString() {
		// Prints all four fields for logging; null fields appear as null.
		return "WarnConfig{" + "levelFactorField='" + levelFactorField + '\'' + ", levelFactorName='" + levelFactorName
				+ '\'' + ", warnCondition='" + warnCondition + '\'' + ", receiveUserIds=" + receiveUserIds + '}';
	}
}

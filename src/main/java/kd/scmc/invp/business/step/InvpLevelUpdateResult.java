/*
 * Collects a batch update's outcome: the caller sets the total, merges failure reasons keyed by id
 * and appends exception text, and the counts are derived from these.
 */
package kd.scmc.invp.business.step;

import java.util.HashMap;
import java.util.Map;

/**
 * 更新结果实体
 */
public class InvpLevelUpdateResult {
	/**
	 * 总共处理数量
	 */
	private int total;

	/**
	 * 失败原因
	 */
	private Map<Long, String> failReason = new HashMap<>(16);

	/**
	 * 异常信息
	 */
	private StringBuilder exceptionMsg = new StringBuilder();

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * 调整失败的总数
	 */
	public int getFailNum() {
		return failReason.size();
	}

	/**
	 * 调整的成功总数
	 */
	public int getSuccessNum() {
		// Success is the total minus the distinct failed ids. A reason added again for an id
		// replaces the old one, so that id counts once. Example: total 10 with reasons for ids 3
		// and 7 gives 8.
		return total - failReason.size();
	}

	public String getExceptionMsg() {
		return exceptionMsg.toString();
	}

	public void addExceptionMsg(String msg) {
		this.exceptionMsg.append(msg);
	}

	public Map<Long, String> getFailReason() {
		return failReason;
	}

	public void addFailReason(Map<Long, String> failReason) {
		this.failReason.putAll(failReason);
	}

	public String getFailReasonString() {
		StringBuilder errorMsg = new StringBuilder();
		// Reasons are joined with no separator, in the hash map's unspecified order.
		for (String msg : failReason.values()) {
			errorMsg.append(msg);
		}
		return errorMsg.toString();
	}
}

/*
 * Turns each reduce group of matched rows into report rows. The first row of a demand is split in
 * two: a demand row typed "B" that carries the negated source demand quantity, and a supply row
 * typed "A". Later rows for the same demand, and rows with no demand at all, become a single "A"
 * supply row. A running available quantity is kept in lastRowDemandInfo and lastRowAvbQty, so each
 * group's balance depends on the order in which the iterator yields its rows.
 */
package kd.scmc.invp.report.matchdetail.func;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 构建结果表ReduceFunction.<br>
 * 
 */
public class MatchDetailCalFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = -5987709870735799536L;

	/**
	 * Demand key of the most recent split row, in the form dembilltype_billno_dembillseq; set to
	 * null after a row with no demand, so the next row that has a demand is always split again.
	 */
	String lastRowDemandInfo = null;

	/**
	 * Running available quantity: the negated demand plus every supply added since the last split,
	 * for example -10 + 4 + 3 = -3.
	 */
	BigDecimal lastRowAvbQty = BigDecimal.ZERO;

	/**
	 * Column positions of the demand and supply fields, looked up once in the constructor so that
	 * each row can be rewritten by index.
	 */
	private Map<String, Integer> demandIndex = new HashMap<>(16);
	private Map<String, Integer> supplyIndex = new HashMap<>(16);
	/**
	 * Fixed column positions, in this order: dembilltype, billno, dembillseq, srcdemandqty,
	 * demandqty, supplyqty, type.
	 */
	private int[] fieldsIndexArr = new int[7];
	
	private Map<String,String> supplyToDemandMap;

	private RowMeta rowMeta;

	/**
	 * Every field named in supplyToDemandMap, and every fixed field, must exist in rowMeta,
	 * because the indices are later used directly on each row's array.
	 */
	public MatchDetailCalFunction(RowMeta rowMeta, Map<String,String> supplyToDemandMap) {
		this.rowMeta = rowMeta;
		this.supplyToDemandMap = supplyToDemandMap;
		for (Entry<String, String> entry : supplyToDemandMap.entrySet()) {
			String supplyField = entry.getKey();
			String demandField = entry.getValue();
			int supplyFieldIndex = rowMeta.getFieldIndex(supplyField);
			int demandFieldIndex = rowMeta.getFieldIndex(demandField);
			supplyIndex.put(supplyField, supplyFieldIndex);
			demandIndex.put(demandField, demandFieldIndex);
		}

		fieldsIndexArr[0] = rowMeta.getFieldIndex("dembilltype");
		fieldsIndexArr[1] = rowMeta.getFieldIndex("billno");
		fieldsIndexArr[2] = rowMeta.getFieldIndex("dembillseq");
		fieldsIndexArr[3] = rowMeta.getFieldIndex("srcdemandqty");
		fieldsIndexArr[4] = rowMeta.getFieldIndex("demandqty");
		fieldsIndexArr[5] = rowMeta.getFieldIndex("supplyqty");
		fieldsIndexArr[6] = rowMeta.getFieldIndex("type");

	}

	/**
	 * The first row of each group is always split, which also resets both running fields, so state
	 * left over from a previous group does not leak into this one.
	 */
	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {
		boolean firstRow = true;
		while (iterator.hasNext()) {
			Row row = iterator.next();
			String demandType = row.getString(fieldsIndexArr[0]);
			String billNo = row.getString(fieldsIndexArr[1]);
			Integer demBillSeq = row.getInteger(fieldsIndexArr[2]);
			// The key is built with plain concatenation, so a null part becomes the text "null"
			// rather than failing.
			String demandInfo = demandType + "_" + billNo + "_" + demBillSeq;

			if (firstRow) {
				firstRow = false;
				// 拆行.
				this.spitDemandAndSupplyRow(row, collector, demandInfo);
			} else {
				// A row with a blank bill number, a demand type that is "0" or blank, and sequence
				// 0 has no demand; its supply still adds to the running balance.
				if (StringUtils.isBlank(billNo)
						&& ("0".equals(demandType)
								|| StringUtils.isBlank(demandType))
						&& demBillSeq.intValue() == 0) {
					// 移动行.
					// 如果结果集最后一行 是 供给行， 就把 供给行（旧） 放到 新的 字段.
					this.lastRowDemandInfo = null;
					this.moveSupplyToDemand(row, collector);
				} else {
					// Another row for the same demand only adds its supply to the balance that the
					// previous row left behind.
					if (demandInfo.equals(lastRowDemandInfo)) {
						// 移动行.
						this.moveSupplyToDemand(row, collector);
					} else {
						// 拆行.
						this.spitDemandAndSupplyRow(row, collector, demandInfo);
					}
				}
			}

		}

	}

	/**
	 * Writes one supply row. srcdemandqty becomes the row's supplyqty, and demandqty becomes the
	 * new running balance; for example, a balance of -6 with a supply of 3 gives -3.
	 */
	private void moveSupplyToDemand(Row row, Collector collector) {

		Object[] supplyObjects = RowUtil.toArray(row);

		for (Entry<String, String> entry : supplyToDemandMap.entrySet()) {
			String supplyField = entry.getKey();
			String demandField = entry.getValue();
			Integer supplyFieldIdx = supplyIndex.get(supplyField);
			Integer demandFieldIdx = demandIndex.get(demandField);
			// Copies each supply value into its paired demand column, so both kinds of row show
			// their values in the same columns.
			supplyObjects[demandFieldIdx.intValue()] = supplyObjects[supplyFieldIdx.intValue()];
		}

		supplyObjects[fieldsIndexArr[3]] = supplyObjects[fieldsIndexArr[5]];
		lastRowAvbQty = lastRowAvbQty.add(((BigDecimal) supplyObjects[fieldsIndexArr[5]]));
		supplyObjects[fieldsIndexArr[4]] = lastRowAvbQty;
		supplyObjects[fieldsIndexArr[6]] = "A";

		collector.collect(supplyObjects);
	}

	/**
	 * Writes the demand row first and the supply row second. With srcdemandqty 10 and supplyqty 4,
	 * the demand row shows -10/-10 and the supply row shows 4/-6.
	 */
	private void spitDemandAndSupplyRow(Row row, Collector collector, String demandInfo) {
		this.lastRowDemandInfo = demandInfo;

		Object[] demandObjects = RowUtil.toArray(row);

		// 需求行：
		BigDecimal srcDemandQty = row.getBigDecimal(fieldsIndexArr[3]);
		demandObjects[fieldsIndexArr[3]] = srcDemandQty.negate();
		demandObjects[fieldsIndexArr[4]] = srcDemandQty.negate();
		demandObjects[fieldsIndexArr[6]] = "B";

		collector.collect(demandObjects);

		// 供给行
		Object[] supplyObjects = Arrays.copyOf(RowUtil.toArray(row), demandObjects.length);
		for (Entry<String, String> entry : supplyToDemandMap.entrySet()) {
			String supplyField = entry.getKey();
			String demandField = entry.getValue();
			Integer supplyFieldIdx = supplyIndex.get(supplyField);
			Integer demandFieldIdx = demandIndex.get(demandField);
			supplyObjects[demandFieldIdx.intValue()] = supplyObjects[supplyFieldIdx.intValue()];
		}

		supplyObjects[fieldsIndexArr[3]] = supplyObjects[fieldsIndexArr[5]];
		BigDecimal avbQty = srcDemandQty.negate().add(((BigDecimal) supplyObjects[fieldsIndexArr[5]]));
		supplyObjects[fieldsIndexArr[4]] = avbQty;
		supplyObjects[fieldsIndexArr[6]] = "A";

		collector.collect(supplyObjects);

		// Seeds the running balance that moveSupplyToDemand adds to for the next rows of this
		// demand.
		this.lastRowAvbQty = avbQty;
	}

	/**
	 * The output keeps the input layout unchanged; only values, including the type marker, are
	 * rewritten.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}

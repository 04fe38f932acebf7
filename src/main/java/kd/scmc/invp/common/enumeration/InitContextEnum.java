/*
 * Defines three initialization contexts, each pairing a localized display name with a localized
 * description. Both texts are loaded on demand through MultiLangEnumBridge from the scmc-invp-form
 * resource project, so what the getters return depends on the current language.
 */
package kd.scmc.invp.common.enumeration;

import kd.bos.dataentity.utils.StringUtils;

public enum InitContextEnum {

    /**
     * 资源模型
     */
    ResModule(new MultiLangEnumBridge("资源模型", "InitContextEnum_0", "scmc-invp-form"),
            new MultiLangEnumBridge("生成需求、供应、安全库存、日均消耗量资源模型的配置。",
                    "InitContextEnum_1","scmc-invp-form")),

    /**
     * 算法模型
     */
    AlgoModule(new MultiLangEnumBridge("算法模型","InitContextEnum_2", "scmc-invp-form"),
            new MultiLangEnumBridge("生成算法注册、算法方案的配置。","InitContextEnum_3", "scmc-invp-form")),

    /**
     * 更新水位
     */
    UpdateLevel(new MultiLangEnumBridge("更新水位","InitContextEnum_5", "scmc-invp-form"),
            new MultiLangEnumBridge("生成库存水位更新方案、因子取数方案。","InitContextEnum_6","scmc-invp-form"));

    private MultiLangEnumBridge name;
    private MultiLangEnumBridge value;

    private InitContextEnum(MultiLangEnumBridge name,MultiLangEnumBridge value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Compares the argument with each constant's localized name in the current language, so a name
     * from another language finds nothing; returns null when no constant matches.
     */
    public static InitContextEnum fromName(String name) {
        for (InitContextEnum initContextEnum : values()) {
            if (StringUtils.equals(name, initContextEnum.getName())) {
                return initContextEnum;
            }
        }
        return null;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value.loadKDString();
    }

}

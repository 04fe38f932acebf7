// Stand-in for the host platform's conversion plug-in, and the host's part that hands it converted target bills.
package kd.bos.entity.botp.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    /**
     * The conversion engine's step after field mapping: the plug-ins of the source entity's rule to
     * the target (metadata "conversions": {target: {"plugins": [...]}}) get the mapped target bills.
     */
    public static ExtendedDataEntitySet afterFieldMapping(String sourceEntity, String targetEntity, List<DynamicObject> targets) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < targets.size(); i++) {
            set.add(targetEntity, new ExtendedDataEntity(targets.get(i), i));
        }
        AfterFieldMappingEventArgs args = new AfterFieldMappingEventArgs(set);
        List<String> plugins = EntityMetadataCache.getDataEntityType(sourceEntity).getMetadata()
                .getJSONObject("conversions").getJSONObject(targetEntity).getJSONArray("plugins").toJavaList(String.class);
        for (String name : plugins) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.tgtMainType = EntityMetadataCache.getDataEntityType(targetEntity);
                plugin.afterFieldMapping(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        return args.getTargetExtDataEntitySet();
    }
}

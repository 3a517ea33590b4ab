// 平台替身（stand-in）：代替平台的元数据缓存，实体定义读自 entity-schema.txt
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = all().get(name);
        if (type == null) {
            throw new IllegalArgumentException("实体不存在：" + name);
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            types = load();
        }
        return types;
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> result = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/entity-schema.txt"), StandardCharsets.UTF_8))) {
            MainEntityType main = null;
            EntryType entry = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                String[] words = line.trim().split("\\s+");
                Map<String, String> opts = new HashMap<>();
                for (String w : words) {
                    int eq = w.indexOf('=');
                    if (eq > 0) {
                        opts.put(w.substring(0, eq), w.substring(eq + 1));
                    }
                }
                if (!line.startsWith(" ")) {
                    String name = words[1];
                    main = new MainEntityType(name, opts.getOrDefault("table", "t_" + name), opts.get("mainorg"));
                    main.addProperty(new DynamicProperty("id", "long", "fid", "id"));
                    result.put(name, main);
                } else if (line.startsWith("    ")) {
                    entry.addProperty(field(entry.getName(), words, opts));
                } else {
                    DynamicProperty prop = field(main.getName(), words, opts);
                    main.addProperty(prop);
                    if (prop instanceof EntryProp) {
                        entry = ((EntryProp) prop).getItemType();
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static DynamicProperty field(String owner, String[] words, Map<String, String> opts) {
        String name = words[0];
        String kind = words[1];
        String label = opts.get("label");
        String table = opts.getOrDefault("table", "t_" + owner + "_" + name);
        switch (kind) {
            case "ref":
                return new BasedataProp(name, opts.getOrDefault("col", "f" + name + "id"), label, words[2]);
            case "mulref":
                return new MulBasedataProp(name, label, words[2], table);
            case "entry":
                EntryType entryType = new EntryType(name, table);
                entryType.addProperty(new DynamicProperty("id", "long", "fentryid", "id"));
                entryType.addProperty(new DynamicProperty("seq", "int", "fseq", "seq"));
                return new EntryProp(name, label, entryType, opts.get("key"));
            case "amount":
                return new AmountProp(name, opts.getOrDefault("col", "f" + name), label);
            default:
                return new DynamicProperty(name, kind, opts.getOrDefault("col", "f" + name), label);
        }
    }

    public static DynamicObjectType itemType(DynamicProperty prop) {
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getItemType();
        }
        return prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getItemType() : null;
    }
}

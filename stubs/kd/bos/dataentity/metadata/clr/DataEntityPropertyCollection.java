// 平台替身（stand-in）：代替平台的属性集合，按声明顺序保存
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
    private final List<IDataEntityProperty> list = new ArrayList<>();

    public void add(IDataEntityProperty prop) {
        props.put(prop.getName(), prop);
        list.add(prop);
    }

    public IDataEntityProperty get(String name) {
        return props.get(name);
    }

    public IDataEntityProperty get(int index) {
        return list.get(index);
    }

    public int indexOf(String name) {
        return list.indexOf(props.get(name));
    }

    public boolean containsKey(String name) {
        return props.containsKey(name);
    }

    public int size() {
        return list.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return list.iterator();
    }
}

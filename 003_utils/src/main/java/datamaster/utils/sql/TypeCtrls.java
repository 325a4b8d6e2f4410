/*
 * Splits control conditions by mode into visibility (mode 0) or enable lists, keyed by control
 * name and kept in call order, for types() to serialize.
 */
package datamaster.utils.sql;

import datamaster.utils.structs.ProtoCond;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TypeCtrls {
    final Map<String, List<ProtoCond>> ctrlVis;
    final Map<String, List<ProtoCond>> ctrlEn;

    TypeCtrls() {
        ctrlVis = new HashMap<>();
        ctrlEn = new HashMap<>();
    }

    void add(int mode, String name, ProtoCond ci) {
        var conds = mode == 0 ? ctrlVis : ctrlEn;
        conds.computeIfAbsent(name, key -> new ArrayList<>());
        conds.get(name).add(ci);
    }
}

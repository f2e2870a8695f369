// Stand-in for the host platform's API: bill links, answered from the store entity "botp_billtracker"
// (rows: sbillentity, sbillid, tbillentity, tbillid: the target bill was made from the source bill).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {
    public static final String TRACKER = "botp_billtracker";

    private BFTrackerServiceHelper() {
    }

    /** Each bill with the bills it was made from, and theirs, up the chain. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        List<DynamicObject> links = HostData.rows(TRACKER);
        for (Long billId : billIds) {
            nodes.add(node(entityNumber, billId, links, new HashSet<>()));
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(String entity, Long billId, List<DynamicObject> links, Set<String> seen) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(TableDefine.of(entity).getTableId(), billId, 0L));
        if (!seen.add(entity + "#" + billId)) {
            return node;
        }
        for (DynamicObject link : links) {
            if (entity.equalsIgnoreCase(link.getString("tbillentity")) && billId == link.getLong("tbillid")) {
                BFRowLinkUpNode source = node(link.getString("sbillentity"), link.getLong("sbillid"), links, seen);
                node.getSNodes().put(source.getRowId(), source);
            }
        }
        return node;
    }

    /** The bills made from these bills, directly or further down, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        List<DynamicObject> links = HostData.rows(TRACKER);
        List<Object[]> todo = new ArrayList<>();
        for (Long id : billIds) {
            todo.add(new Object[] {entityNumber, id});
        }
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Object[] bill = todo.remove(0);
            if (!seen.add(bill[0] + "#" + bill[1])) {
                continue;
            }
            for (DynamicObject link : links) {
                if (bill[0].toString().equalsIgnoreCase(link.getString("sbillentity")) && (Long) bill[1] == link.getLong("sbillid")) {
                    String target = link.getString("tbillentity");
                    targets.computeIfAbsent(target, k -> new HashSet<>()).add(link.getLong("tbillid"));
                    todo.add(new Object[] {target, link.getLong("tbillid")});
                }
            }
        }
        return targets;
    }
}

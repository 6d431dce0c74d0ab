/*
 * Holds a layout tree whose "el" leaves carry element ids and whose "row" and "col" nodes hold
 * ordered children; the factories fix the type, and pad() returns the node so calls can be
 * chained. The lookups walk the tree depth-first: find matches a leaf id, parentOf matches by
 * object identity, and collectIds records leaf ids in visiting order.
 */
package app.norlevex.core.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Layout tree node: leaf (element id), row, or col. */
public final class Node {
    public final String type; // "el" | "row" | "col"
    public String id;         // leaf element id
    /**
     * The row and col factories fill this list; nodes made by el start with it empty, so the
     * recursive walks end there.
     */
    public final List<Node> kids = new ArrayList<>();
    public float weight;
    public float gap;
    public float pad;

    private Node(String type, String id, float weight, float gap) {
        this.type = type; this.id = id; this.weight = weight; this.gap = gap;
    }

    public static Node el(String id, float weight) { return new Node("el", id, weight, 0); }

    public static Node row(float weight, float gap, Node... kids) {
        Node n = new Node("row", null, weight, gap);
        n.kids.addAll(Arrays.asList(kids));
        return n;
    }

    public static Node col(float weight, float gap, Node... kids) {
        Node n = new Node("col", null, weight, gap);
        n.kids.addAll(Arrays.asList(kids));
        return n;
    }

    public Node pad(float v) { this.pad = v; return this; }

    /**
     * Every descendant is rebuilt, so the copy's kids can be changed without touching the source
     * tree.
     */
    public Node deepCopy() {
        Node n = new Node(type, id, weight, gap);
        n.pad = pad;
        for (Node k : kids) n.kids.add(k.deepCopy());
        return n;
    }

    public Node find(String id) {
        // A leaf never looks at its kids; when ids repeat, the first match in depth-first order is
        // returned.
        if ("el".equals(type)) return id.equals(this.id) ? this : null;
        for (Node k : kids) {
            Node f = k.find(id);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Matches by reference, so a node from a deep copy is not found in the source tree; returns
     * null for the root itself or for an absent node.
     */
    public Node parentOf(Node target) {
        for (Node k : kids) {
            if (k == target) return this;
            Node p = k.parentOf(target);
            if (p != null) return p;
        }
        return null;
    }

    public void collectIds(List<String> out) {
        if ("el".equals(type)) out.add(id);
        for (Node k : kids) k.collectIds(out);
    }
}

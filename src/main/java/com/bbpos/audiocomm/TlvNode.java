/*
 * Holds one TLV element with optional children and orders nodes by tag, ignoring case, so node
 * lists can be sorted by tag.
 */
package com.bbpos.audiocomm;

import java.util.List;

final class TlvNode implements Comparable {
    String name;
    String tag;
    String value;
    boolean constructed;
    List<TlvNode> children;

    @Override
    public int compareTo(Object anotherNode) {
        return this.compareTag((TlvNode) anotherNode);
    }

    public int compareTag(TlvNode node) {
        return tag.compareToIgnoreCase(node.tag);
    }

}

package com.bbpos.audiocomm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * BER-TLV in hex strings, as the device's replies and the CAPK and terminal-setting requests carry
 * it.
 */
final class TlvParser {

    /**
     * Parses a hex string into its TLV nodes; a constructed node (tag bit 0x20) holds its parsed
     * value in children. Throws on a truncated tag, length or value.
     */
    static List<TlvNode> parse(String hex) {
        List<TlvNode> nodes = new ArrayList<TlvNode>();
        int i = 0;
        while (i < hex.length()) {
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            int end = i + 2;
            // A first byte with all five low bits set is followed by more tag bytes, each with
            // bit 8 set except the last.
            if ((first & 0x1F) == 0x1F) {
                while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
                    end += 2;
                }
                end += 2;
            }
            TlvNode node = new TlvNode();
            node.tag = hex.substring(i, end).toUpperCase(Locale.ENGLISH);
            node.name = node.tag;
            int length = Integer.parseInt(hex.substring(end, end + 2), 16);
            end += 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = Integer.parseInt(hex.substring(end, end + count * 2), 16);
                end += count * 2;
            }
            if (end + length * 2 > hex.length()) {
                throw new IllegalArgumentException("TLV value past the end");
            }
            node.value = hex.substring(end, end + length * 2);
            node.constructed = (first & 0x20) != 0;
            if (node.constructed) {
                node.children = parse(node.value);
            }
            nodes.add(node);
            i = end + length * 2;
        }
        return nodes;
    }

    /**
     * The first node with the tag, searching depth first; null when there is none.
     */
    static TlvNode findTag(List<TlvNode> nodes, String tag) {
        for (TlvNode node : nodes) {
            if (node.tag.equalsIgnoreCase(tag)) {
                return node;
            }
            if (node.children != null) {
                TlvNode found = findTag(node.children, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Tag to value for every node, the nodes inside a constructed one included. An invalid string
     * gives an empty table.
     */
    static Hashtable<String, String> parseTlv(String hex) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        try {
            addAll(table, parse(hex));
        } catch (Exception e) {
            table.clear();
        }
        return table;
    }

    private static void addAll(Hashtable<String, String> table, List<TlvNode> nodes) {
        for (TlvNode node : nodes) {
            table.put(node.tag, node.value);
            if (node.children != null) {
                addAll(table, node.children);
            }
        }
    }

    /**
     * The BER length field, in hex, for a value of the given number of bytes: one byte below
     * 0x80, else 0x81 or 0x82 and the length.
     */
    static String encodeLength(int length) {
        if (length < 0x80) {
            return String.format(Locale.ENGLISH, "%02X", length);
        } else if (length < 0x100) {
            return String.format(Locale.ENGLISH, "81%02X", length);
        }
        return String.format(Locale.ENGLISH, "82%04X", length);
    }
}

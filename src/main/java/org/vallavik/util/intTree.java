package org.vallavik.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Set of intLists, each a set of equivalent cluster labels keyed by its first element, kept in
 * ascending order of that first element.
 */
public class intTree {

	private ArrayList<intList> lists = new ArrayList<intList>();

	/**
	 * An empty set.
	 */
	public intTree() {
	}

	/**
	 * Records that the labels are equivalent. The key is the first (smallest) label; a list with
	 * that key takes the others that it does not hold yet.
	 * @param sortedLabels two or more labels in ascending order
	 */
	public void include(int[] sortedLabels) {
		// sortedLabels must hold at least one label; an empty array throws.
		int first = sortedLabels[0];
		int index = find(first);
		intList list;
		if (index >= 0) {
			list = lists.get(index);
		} else {
			list = new intList();
			list.add(first);
			// -index - 1 is find's insertion point, which keeps lists ordered by first element.
			lists.add(-index - 1, list);
		}
		// Before condense a list is in arrival order, and its labels may also appear in other
		// lists.
		for (int v : sortedLabels) {
			if (!list.has(v)) list.add(v);
		}
	}

	/**
	 * Merges lists that share any label, transitively, into disjoint lists. Each list is then in
	 * ascending order, so its first element is its smallest label, and the lists are ordered by
	 * their first element.
	 */
	public void condense() {
		// Union-find map from label to parent. The smaller root always becomes the parent, so each
		// group's root is its smallest label. Example: {1,4}, {2,4}, {3,5} condense to [1 2 4] and
		// [3 5].
		HashMap<Integer, Integer> parent = new HashMap<Integer, Integer>();
		for (intList list : lists) {
			int root = root(parent, list.getFirst());
			for (int i = 1; i < list.size(); i++) {
				int other = root(parent, list.getAt(i));
				if (other != root) {
					parent.put(Math.max(root, other), Math.min(root, other));
					root = Math.min(root, other);
				}
			}
		}
		// A TreeMap keyed by root gives the ascending first elements that find needs.
		TreeMap<Integer, ArrayList<Integer>> groups = new TreeMap<Integer, ArrayList<Integer>>();
		// root() added every label it saw, so every label of every list is a key here.
		for (Integer label : parent.keySet()) {
			int root = root(parent, label);
			if (!groups.containsKey(root)) groups.put(root, new ArrayList<Integer>());
			groups.get(root).add(label);
		}
		// intLists got from getAt before this call are no longer part of the tree.
		lists = new ArrayList<intList>();
		for (ArrayList<Integer> group : groups.values()) {
			int[] labels = new int[group.size()];
			for (int i = 0; i < labels.length; i++) labels[i] = group.get(i);
			// HashMap order is arbitrary, so each group is sorted here.
			Arrays.sort(labels);
			intList list = new intList();
			for (int v : labels) list.add(v);
			lists.add(list);
		}
	}

	/**
	 * Prints every list, one a line, to stdout.
	 */
	public void print() {
		for (intList list : lists) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < list.size(); i++) line.append(list.getAt(i)).append(' ');
			System.out.println(line.toString().trim());
		}
	}

	/**
	 * @return the number of lists
	 */
	public int size() {
		return lists.size();
	}

	/**
	 * @param i index, in order of first element
	 * @return the list itself, not a copy
	 */
	public intList getAt(int i) {
		return lists.get(i);
	}

	/**
	 * @param first a label
	 * @return whether a list starts with that label
	 */
	public boolean has(int first) {
		return find(first) >= 0;
	}

	/**
	 * @param first a label
	 * @return the list that starts with that label, or null
	 */
	public intList getByFirst(int first) {
		int index = find(first);
		return index >= 0 ? lists.get(index) : null;
	}

	/**
	 * Removes the list that starts with that label, if there is one.
	 * @param first a label (a key, not an index)
	 */
	public void remove(int first) {
		int index = find(first);
		if (index >= 0) lists.remove(index);
	}

	/**
	 * Binary search by first element: the index, or -(insertion point)-1 when absent.
	 */
	private int find(int first) {
		// The binary search needs lists sorted by first element, which include and condense keep.
		int low = 0, high = lists.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int v = lists.get(mid).getFirst();
			if (v < first) low = mid + 1;
			else if (v > first) high = mid - 1;
			else return mid;
		}
		return -low - 1;
	}

	/**
	 * Root of a label in the union-find map, adding the label as its own root when new.
	 */
	private static int root(HashMap<Integer, Integer> parent, int label) {
		Integer p = parent.get(label);
		if (p == null) {
			parent.put(label, label);
			return label;
		}
		int root = label;
		while (p != root) {
			root = p;
			p = parent.get(root);
		}
		// Path compression: put returns the old parent, so each label on the path is pointed at
		// the root while walking up.
		while (label != root) {
			label = parent.put(label, root);
		}
		return root;
	}
}

/*
 * Holds values in a tree where each node is reached by a sequence of keys; children are made
 * lazily and keep their insertion order.
 */
package com.dralafen;

import java.util.LinkedHashMap;

public class TrieNode<K,T>
{
	public final K key;
	private LinkedHashMap<K,TrieNode<K,T>> children;
	public T value;

	public TrieNode(K key)
	{
		this.key = key;
	}

	public TrieNode<K,T> getChild(K key, boolean autoCreate)
	{
		if (children==null)
		{
			if (!autoCreate)
				return null;
			children = new LinkedHashMap<K, TrieNode<K, T>>();
		}
		TrieNode<K,T> child = children.get(key);
		if (child==null && autoCreate)
		{
			child = new TrieNode<K,T>(key);
			children.put(key, child);
		}
		return child;
	}
	
	public TrieNode<K,T> getChildPath(K[] keys, int offset, boolean autoCreate)
	{
		TrieNode<K,T> node = this;
		// Once offset reaches keys.length this node is the result; a missing child without
		// autoCreate gives null.
		if (offset!=keys.length)
		{
			node = getChild(keys[offset], autoCreate);
			node = (node==null) ? null : node.getChildPath(keys, offset+1, autoCreate);
		}
		return node;
	}

}

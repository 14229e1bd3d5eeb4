/*
 * Keeps a many-to-many relation between left and right values as two HashMaps, each key mapped to
 * a list of its partners, so lookups work in both directions. append keeps both maps in step and
 * skips duplicate pairs, getR and getL return copies of a key's list, and getAll walks every pair
 * by iterating the left map. No removal is offered.
 */
package com.motorola.motocare.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DoubleHashMap<L,R> {

    protected final HashMap<L, List<R>> mLeftHashMap = new HashMap<L, List<R>>();
    protected final HashMap<R, List<L>> mRightHashMap = new HashMap<R, List<L>>();

    public DoubleHashMap(){}


    /**
     * Returns null, not an empty list, for an unknown key; the copy can be changed without
     * affecting the map.
     */
    public List<R> getR(final L left){

        List<R> retVal = null;
        List<R> tmpVal = mLeftHashMap.get(left);
        if(tmpVal != null){
            retVal = new ArrayList<R>(tmpVal);
        }

        return retVal;
    }

    public List<L> getL(final R right){

        List<L> retVal = null;
        List<L> tmpVal = mRightHashMap.get(right);
        if(tmpVal != null){
            retVal = new ArrayList<L>(tmpVal);
        }

        return retVal;
    }

    public boolean append(final L left, final R right){

        List<R> rList;
        List<L> lList;
        boolean retVal = false;

        // Null on either side is rejected with false and nothing is stored.
        if((left != null) && (right != null)){

            rList = mLeftHashMap.get(left);
            if(rList == null){
                mLeftHashMap.put(left, (rList = new LinkedList<R>()));
            }
            // A linear contains check keeps each pair once; appending ("a", 1) twice leaves one
            // entry on each side, and true is still returned.
            if(!rList.contains(right)){
                rList.add(right);
            }

            lList = mRightHashMap.get(right);
            if(lList == null){
                mRightHashMap.put(right, (lList = new LinkedList<L>()));
            }
            if(!lList.contains(left)){
                lList.add(left);
            }

            retVal = true;
        }

        return retVal;

    }

    @Override
    public int hashCode(){
        // Any use of this object as a hash key or in equals comparisons throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj){
        throw new UnsupportedOperationException();
    }

    public static class Entry<L,R> {

        private L l;
        private R r;

        public L getKey() {
            return l;
        }

        public R getValue() {
            return r;
        }
    }

    public Iterable<Entry<L, R>> getAll() {
        return new Iterable<Entry<L, R>>() {
            @Override
            public Iterator<Entry<L, R>> iterator() {
                return new Iterator<Entry<L, R>>() {
                    private Iterator<Map.Entry<L, List<R>>> mOuterIterator = mLeftHashMap.entrySet().iterator();
                    private Map.Entry<L, List<R>> mOuterNext;
                    private Iterator<R> mInnerIterator;
                    private final Entry<L, R> mCache = new Entry<L, R>();

                    @Override
                    public boolean hasNext() {
                        // Moves to the next left key only when its list is used up; lists are
                        // never empty because append adds an element whenever it creates one.
                        if ((mInnerIterator != null) && (mInnerIterator.hasNext())) {
                            return true;
                        } else if (!mOuterIterator.hasNext()) {
                            return false;
                        }
                        mOuterNext = mOuterIterator.next();
                        mInnerIterator = mOuterNext.getValue().iterator();
                        return true;
                    }

                    @Override
                    public Entry<L, R> next() {
                        if (hasNext()) {
                            // The single mCache entry is overwritten by each next call, so callers
                            // must copy key and value before advancing; after the last pair null
                            // is returned instead of throwing.
                            mCache.l = mOuterNext.getKey();
                            mCache.r = mInnerIterator.next();
                            return mCache;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void remove() {
                        throw new RuntimeException("Unsupported");

                    }
                };
            }
        };
    }
}

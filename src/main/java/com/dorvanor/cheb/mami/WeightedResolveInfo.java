/*
 * Pairs a ResolveInfo with a mutable float weight so that entries can be sorted by weight.
 * Ordering, equality and hashing all look only at the weight's bits. This means two entries for
 * different resolveInfo values with equal weights are equal and share a hash, and owner takes no
 * part.
 */
package com.dorvanor.cheb.mami;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo
    implements Comparable
{
    final ChooserHistory owner;
    public final ResolveInfo resolveInfo;
    public float weight;

    public WeightedResolveInfo(ChooserHistory owner, ResolveInfo resolveInfo)
    {
        this.owner = owner;
        this.resolveInfo = resolveInfo;
    }

    public final int compareTo(Object obj)
    {
        WeightedResolveInfo weightedresolveinfo = (WeightedResolveInfo)obj;
        // Subtracting the other's bits from this one's puts the highest weight first. For
        // non-negative floats the bit patterns grow with the value, so 0.5 against 0.25 gives a
        // negative result and 0.5 sorts ahead. The argument must be a WeightedResolveInfo.
        return Float.floatToIntBits(weightedresolveinfo.weight) - Float.floatToIntBits(weight);
    }

    public final boolean equals(Object obj)
    {
        boolean equal = true;
        if(this != obj)
        {
            if(obj == null)
            {
                equal = false;
            } else
            if(getClass() != obj.getClass())
            {
                equal = false;
            } else
            {
                WeightedResolveInfo weightedresolveinfo = (WeightedResolveInfo)obj;
                // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0.
                if(Float.floatToIntBits(weight) != Float.floatToIntBits(weightedresolveinfo.weight))
                    equal = false;
            }
        }
        return equal;
    }

    public final int hashCode()
    {
        // Uses the same bits as equals, so equal entries always hash alike.
        return 31 + Float.floatToIntBits(weight);
    }

    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append("resolveInfo:").append(resolveInfo.toString());
        // new BigDecimal widens the float to double and prints its exact binary value, so a weight
        // of 0.1f prints as 0.100000001490116119384765625.
        stringbuilder.append("; weight:").append(new BigDecimal(weight));
        stringbuilder.append("]");
        return stringbuilder.toString();
    }
}

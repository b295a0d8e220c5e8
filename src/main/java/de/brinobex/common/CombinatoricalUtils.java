/*
 * Builds combinations of strings. For a list and a size k it returns every k-element selection in
 * input order, and the one-argument form joins sizes 1 through n, which gives every non-empty
 * subset.
 */
package de.brinobex.common;

import java.util.ArrayList;
import java.util.List;

public class CombinatoricalUtils
{
    public static List<List<String>> waysToChoose(List<String> input, int k)
    {
        List<List<String>> ret = new ArrayList<List<String>>();

        for(int i = 0; i < input.size(); i++)
        {
            // For example, [a,b,c] with k 2 recurses on [b,c] to get [a,b] and [a,c], then [b,c],
            // and the last element adds nothing. A k of 0 or less gives an empty list.
            if(k == 1)
            {
                List<String> t = new ArrayList<String>();
                t.add(input.get(i));
                ret.add(t);
            }
            else if(k > 1)
            {
                List<List<String>> sub = waysToChoose(input.subList(i + 1, input.size()), k - 1);

                for(List<String> observationSet : sub)
                {
                    // Each inner list is a fresh ArrayList from the recursion, so prepending
                    // changes no shared list.
                    observationSet.add(0, input.get(i));
                    ret.add(observationSet);
                }
            }
        }
        return ret;
    }

    public static List<List<String>> waysToChoose(List<String> input)
    {
        List<List<String>> ret = new ArrayList<>();

        for (int i = 1; i <= input.size(); i++)
            ret.addAll(waysToChoose(input, i));

        return ret;
    }
}

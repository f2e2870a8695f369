package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The combinations of the members of several dimensions: each is one member of every dimension
 * added, in the order the dimensions were added; the last dimension varies fastest.
 */
public class DimMembers implements Iterator<String[]> {

    private final List<List<String>> members = new ArrayList<>();
    private int[] position;
    private boolean done;

    /** Adds the members of the next dimension. */
    public void addMembers(List<String> dimMembers) {
        members.add(new ArrayList<>(dimMembers));
    }

    @Override
    public boolean hasNext() {
        if (position == null) {
            position = new int[members.size()];
            for (List<String> list : members) {
                if (list.isEmpty()) {
                    done = true;
                }
            }
            done = done || members.isEmpty();
        }
        return !done;
    }

    @Override
    public String[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String[] combination = new String[members.size()];
        for (int i = 0; i < combination.length; i++) {
            combination[i] = members.get(i).get(position[i]);
        }
        int i = position.length - 1;
        while (i >= 0 && ++position[i] == members.get(i).size()) {
            position[i] = 0;
            i--;
        }
        done = i < 0;
        return combination;
    }
}

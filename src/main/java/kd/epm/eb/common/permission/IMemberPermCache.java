package kd.epm.eb.common.permission;

import java.util.Set;

/**
 * What one user may do with the members of a model's dimensions.
 */
public interface IMemberPermCache {

    /** No permission at all on the member. */
    boolean isNoperm(String dimNumber, String memberNumber);

    boolean isNoperm(Long dimensionId, String memberNumber);

    /** Read but no write permission on the member. */
    boolean isOnlyReadperm(String dimNumber, String memberNumber);

    boolean hasWritePerm(String dimNumber, String memberNumber);

    /** The numbers of the dimension's members the user has no permission on. */
    Set<String> getNopermMems(String dimNumber);
}

package kd.epm.eb.business.tree;

import org.jetbrains.annotations.NotNull;

import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

/**
 * Builds and step-loads the member tree of a member picker; the tree is the one DynamicTreeBuilder
 * builds from the F7 parameter.
 */
public class MemberTreeBuilder extends DynamicTreeBuilder {

    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new MemberTreeBuilder(f7Parameter);
    }

    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        MemberTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    protected MemberTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }
}

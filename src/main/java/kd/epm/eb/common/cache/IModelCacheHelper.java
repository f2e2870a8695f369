package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The model cache of one model: its dimensions, members, views, datasets and business models, and
 * the questions the callers ask of them. A view id of null or 0 means the dimension's own tree; a
 * range is a RangeEnum code.
 */
public interface IModelCacheHelper {

    Long getModelId();

    Model getModelobj();

    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimensionId);

    /** All dimensions of the model, in sequence order. */
    List<Dimension> getDimensionList();

    /** The dimensions of a dataset (all of the model's when the dataset names none). */
    List<Dimension> getDimensionList(Long datasetId);

    String[] getDimensionNums();

    String[] getDimensionNums(Long datasetId);

    List<Dimension> getDimensionListByBusModel(Long busModelId);

    Map<String, Dimension> getDimensionMap();

    /** The dimensions of a dataset or of a business model, by number. */
    Map<String, Dimension> getDimensionMap(Long datasetOrBusModelId);

    Map<Long, Dimension> getDimensionMapById();

    /** The dimensions by id. */
    Map<Long, Dimension> getDimensions();

    Member getMember(String dimNumber, String number);

    Member getMember(String dimNumber, Long memberId);

    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    List<Member> getMember(String dimNumber, String number, int range);

    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    /** The members of a range, in tree order. */
    List<Member> getMemberSort(String dimNumber, String number, int range);

    List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range);

    List<Member> getMembers(String dimNumber);

    List<Member> getMembers(Long viewId, String dimNumber);

    List<Member> getMembers(Dimension dimension, Collection<String> numbers);

    List<Member> getMembers(String dimNumber, Collection<String> numbers);

    /** The children of a member in its tree, with the member itself first when asked for. */
    List<Member> getChildren(Member member, boolean includeSelf);

    /** The descendants of a member in tree order, with the member itself first when asked for. */
    List<Member> getAllChildrenSort(Member member, boolean includeSelf);

    /** The ancestors of a member in a view, nearest first, with the member itself when asked for. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** The member offset places from a member, among the members of its level; null past the ends. */
    Member getMemberOffset(String dimNumber, String number, int offset);

    Long getBusModelByDataSet(Long datasetId);

    /** The view of each dimension in a business model, by dimension number. */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** As getViewsByBusModel, with 0 (the dimension's own tree) for each dimension without a view. */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);
}

package com.rd.vecore.models;

import com.rd.vecore.exception.InvalidArgumentException;

import java.util.List;

/**
 * What carries visual filters: the project, a scene, a media object, a caption.
 */
public interface VisualFilterInterface {

    /**
     * Replaces the filters with one built-in filter.
     *
     * @param filterId filter id
     * @param params   its parameters
     */
    void changeFilter(int filterId, float... params) throws InvalidArgumentException;

    /**
     * Replaces the filters with one filter.
     */
    void changeFilter(VisualFilterConfig config) throws InvalidArgumentException;

    /**
     * Replaces the filters with a list of filters.
     */
    void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException;

    /**
     * @return the filters in use
     */
    List<VisualFilterConfig> getFilterList();
}

// Stand-in for the host platform: sort direction of a list column.
package kd.bos.entity.filter;

/**
 * Only ASC here; the platform also has DESC.
 */
public enum SortType { ASC }

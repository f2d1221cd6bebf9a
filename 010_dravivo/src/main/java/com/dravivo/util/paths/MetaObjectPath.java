/*
 * Holds a meta object path: a start meta object name followed by zero or more steps, each an
 * association name and the meta object it reaches. It can be parsed from a slash-separated string
 * or built from a start name and a step list. Both forms set the steps string and the step list
 * together, so accessors that slice the string agree with the list. Equality and hashing use only
 * the start name and the steps string.
 */
package com.dravivo.util.paths;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetaObjectPath  {
    private final String startMetaObjectName;
    private final String stepsPath;
    private final List<MetaObjectPathStep> steps;

    /**
     * For A.E/A.r/A.F, the start name is A.E and the steps string is A.r/A.F. With no slash, both
     * the steps string and the step list are empty.
     */
    public MetaObjectPath(String fullPath) {
        this.startMetaObjectName = StringUtils.substringBefore(fullPath, "/");
        this.stepsPath = StringUtils.substringAfter(fullPath, "/");
        this.steps = !"".equals(stepsPath) ? getMetaObjectPathSteps(Lists.newArrayList(stepsPath.split("/"))) : new ArrayList<MetaObjectPathStep>();
    }
    
    public MetaObjectPath(String startMetaObjectName, List<MetaObjectPathStep> steps) {
        this.startMetaObjectName = startMetaObjectName;
        this.stepsPath = String.join("/", Lists.transform(steps, step -> step.getAssociationName() + "/" + step.getMetaObjectName()));
        this.steps = ImmutableList.copyOf(steps);
    }

    /**
     * Pairs consecutive segments into steps, so A.r/A.F/A.s/A.G gives two steps. The result is a
     * lazy Guava view that builds each step as its element is read.
     */
    private List<MetaObjectPathStep> getMetaObjectPathSteps(List<String> stepsPath) {
        return Lists.transform(Lists.partition(stepsPath, 2), new Function<List<String>, MetaObjectPathStep>() {
            @Override
            public MetaObjectPathStep apply(List<String> input) {
                return new MetaObjectPathStep(input.get(0), input.get(1));
            }
        });
    }

    public String getStartMetaObjectName() {
        return startMetaObjectName;
    }

    public List<MetaObjectPathStep> getSteps() {
        return steps;
    }

    public String getStepsPath() {
        return stepsPath;
    }

    /**
     * For A.r/A.F/A.s/A.G this returns A.r/A.F/A.s, which is everything but the end meta object
     * name.
     */
    public String getAssociationPath() {
        return StringUtils.substringBeforeLast(this.stepsPath, "/");
    }

    public boolean isReferencePath()
    {
        return steps.size() > 0;
    }

    public String getAllButEndMetaObjectName() {
        return startMetaObjectName + "/" + StringUtils.substringBeforeLast(stepsPath, "/");
    }

    /**
     * Returns the last segment (A.G in that example), or an empty string when there are no steps.
     */
    public String getEndMetaObjectName() {
        return StringUtils.substringAfterLast(stepsPath, "/");
    }

    /**
     * Falls back to the start name when there are no steps.
     */
    public String getPathWithoutStartMetaObject(){
        if (!"".equals(stepsPath)){
        	return stepsPath;
        } else {
        	return startMetaObjectName; // not a association path, so it's the startpath.
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startMetaObjectName == null) ? 0 : startMetaObjectName.hashCode());
        result = prime * result + ((stepsPath == null) ? 0 : stepsPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MetaObjectPath other = (MetaObjectPath) obj;
        if (startMetaObjectName == null) {
            if (other.startMetaObjectName != null)
                return false;
        } else if (!startMetaObjectName.equals(other.startMetaObjectName))
            return false;
        if (stepsPath == null) {
            if (other.stepsPath != null)
                return false;
        } else if (!stepsPath.equals(other.stepsPath))
            return false;
        return true;
    }

    @Override
    public String toString() {
        if (!"".equals(stepsPath))
            return startMetaObjectName + "/" + stepsPath;
        return startMetaObjectName;
    }
}

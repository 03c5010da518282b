package org.lorlerix.agent.dependency.resolution;

import java.util.Set;

import org.lorlerix.utils.eua.ViaLanguage;

/**
 * A resolver whose dependencies the reachability analysis can take.
 */
public interface IResolverEUA {

    /**
     * Extensions of the source files the analysis takes for this resolver.
     */
    Set<String> getEuaExtensions();

    boolean checkEuaPreConditionFailures();

    ViaLanguage euaLanguage();
}

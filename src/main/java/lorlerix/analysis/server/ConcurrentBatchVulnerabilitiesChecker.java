/*
 * Checks a project's dependencies for vulnerabilities. It flattens the dependency tree into
 * childless copies, splits them into fixed-size batches and sends each batch as its own service
 * call on a thread pool. Each task clones the project, swaps in its batch and gets a fresh service
 * from the factory, so tasks share no mutable request state. Results are awaited in batch order,
 * and the first failure in that order ends the wait. The successful results are folded pairwise
 * into one sha1-to-vulnerabilities map.
 */
package lorlerix.analysis.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

public class ConcurrentBatchVulnerabilitiesChecker {

    /**
     * Asked once per batch for a new service, so concurrent calls do not share one service object.
     */
    LorlerixServiceFactory lorlerixServiceFactory;
    /**
     * Both keys are passed unchanged to every batch's checkVulnerabilities call.
     */
    String apiKey;
    String userKey;

    public ConcurrentBatchVulnerabilitiesChecker(LorlerixServiceFactory lorlerixServiceFactory, String apiKey, String userKey) {
        this.lorlerixServiceFactory = lorlerixServiceFactory;
        this.apiKey = apiKey;
        this.userKey = userKey;
    }


    /**
     * This is the main method for checking vulnerabilities
     * It takes AgentProjectInfo as input and breaks the deps into batches to be run
     * concurrently
     *
     * @param agentProjectInfo
     * @param maximumDepsPerBatch
     * @return Checkvulnerabilities Result combined from results from concurrent batches
     */

    public CheckVulnerabilitiesResult check(AgentProjectInfo agentProjectInfo, int maximumDepsPerBatch) {

        // The tree is flattened first so that the batch size counts every nested dependency, not
        // just the top-level ones.
        Collection<DependencyInfo> dependencyInfosNotNested = flatDependencyInfos(agentProjectInfo.getDependencies());

        Collection<List<DependencyInfo>> breakIntoBatches = breakIntoBatches(dependencyInfosNotNested, maximumDepsPerBatch);

        Collection<CheckVulnerabilitiesResult> resultsInBatches = executeBatches(breakIntoBatches, agentProjectInfo);

        return aggregateResults(resultsInBatches);
    }


    /**
     * Walks the tree depth-first into one HashSet, adding a childless copy of each node and then
     * the flattened copies of its children. Entries that DependencyInfo's equality treats as equal
     * collapse into one. The set's iteration order, which later decides batch membership, is not
     * the input order.
     */
    private Collection<DependencyInfo> flatDependencyInfos(Collection<DependencyInfo> dependencies) {

        Collection<DependencyInfo> dependencyInfoSet = new HashSet<>();

        for (DependencyInfo dependencyInfo : dependencies) {

            // Each node goes in as its own entry and its children as separate entries, so no
            // dependency travels nested inside another.
            dependencyInfoSet.add(cloneWithoutChildren(dependencyInfo));
            dependencyInfoSet.addAll(flatDependencyInfos(dependencyInfo.getChildren()));
        }
        return dependencyInfoSet;
    }


    /**
     * Deep-copies the node through Java serialization and then empties the copy's children, so the
     * source node and its subtree stay unchanged.
     */
    private DependencyInfo cloneWithoutChildren(DependencyInfo dependencyInfo) {

        DependencyInfo clone = FSAgentServer.clone(dependencyInfo);
        clone.setChildren(new ArrayList<>());

        return clone;
    }


    /**
     * Fills a list until it holds maxDepsPerBatch entries, then starts a new one: 120 dependencies
     * with a limit of 50 give batches of 50, 50 and 20. A limit of zero never matches the
     * incremented counter, so every dependency lands in one batch. A negative limit makes the
     * ArrayList constructor throw.
     */
    private Collection<List<DependencyInfo>> breakIntoBatches(Collection<DependencyInfo> uncheckedLibraries, int maxDepsPerBatch) {
        ArrayList<List<DependencyInfo>> batches = new ArrayList<>();
        ArrayList<DependencyInfo> tmp = new ArrayList<>(maxDepsPerBatch);

        int counter = 0;
        for (DependencyInfo dep : uncheckedLibraries) {
            tmp.add(dep);
            counter++;
            if (counter == maxDepsPerBatch) {
                batches.add(tmp);
                tmp = new ArrayList<>();
                counter = 0;
            }
        }
        // After an exact multiple of the limit, such as 100 with 50, tmp is a fresh empty list,
        // and the isEmpty check keeps it from becoming an empty batch. An empty input gives no
        // batches at all.
        if (!batches.contains(tmp) && !tmp.isEmpty()) {
            batches.add(tmp);
        }
        return batches;
    }

    private Collection<CheckVulnerabilitiesResult> executeBatches(Collection<List<DependencyInfo>> batches, AgentProjectInfo agentProjectInfo) {

        ExecutorService executor = Executors.newCachedThreadPool();

        // All batches are submitted before any result is awaited; getResults then collects the
        // results in batch order. The pool's threads end once their batches are done.
        try {
            return getResults(batches.stream()
                    .map(batch -> getFutureBatchResult(agentProjectInfo, batch))
                    .map(executor::submit)
                    .collect(Collectors.toList()));
        } finally {
            // shutdown does not cancel tasks, so if getResults throws early, batches that are
            // still running finish in the background.
            executor.shutdown();
        }
    }

    /**
     * Waits on each future in submission order, so the returned list lines up with the batches,
     * and the first failing batch stops the collection of the rest.
     */
    private List<CheckVulnerabilitiesResult> getResults(List<Future<CheckVulnerabilitiesResult>> futureBatches) {
        List<CheckVulnerabilitiesResult> res = new ArrayList<>();
        for (Future<CheckVulnerabilitiesResult> f : futureBatches) {
            res.add(getResult(f));
        }
        return res;
    }

    @SneakyThrows
    private CheckVulnerabilitiesResult getResult(Future<CheckVulnerabilitiesResult> futureResult) {
        CheckVulnerabilitiesResult result;
        try {
            result = futureResult.get();

        } catch (InterruptedException ie) {
            throw new RuntimeException("Unexpected interruptedException was thrown while communicating with wss server", ie);
        } catch (ExecutionException ee) {

            // The cause's message is compared case-insensitively with the server's not-enabled
            // error text. A cause with a null message simply fails the comparison. The checked
            // exception escapes through SneakyThrows.
            if (FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE.equalsIgnoreCase(ee.getCause().getMessage()))
                throw new OrganizationEUANotEnabledException();

            else {
                // The service's own exception is rethrown unwrapped, so callers see it as they
                // would from a direct call. Any other cause is wrapped in a RuntimeException.
                if (ee.getCause() instanceof WssServiceException) {
                    throw (WssServiceException) ee.getCause();
                } else {
                    throw new RuntimeException("Unexpected exception stopped wss service communication", ee.getCause());
                }
            }
        }

        return result;
    }

    /**
     * The task is built lazily: nothing is cloned, logged or sent until the executor runs it.
     */
    private Callable<CheckVulnerabilitiesResult> getFutureBatchResult(AgentProjectInfo agentProjectInfo, List<DependencyInfo> batch) {
        return () -> {
            Collection<AgentProjectInfo> projectInfoCollection = new ArrayList<>();
            // Each task works on its own deep copy of the project, so setting the batch as its
            // dependencies cannot race with other tasks or change the caller's project.
            AgentProjectInfo clone = FSAgentServer.clone(agentProjectInfo);
            clone.setDependencies(batch);
            projectInfoCollection.add(clone);
            // The batch's sha1 list is written to its own request file before the call, so the
            // request is recorded even if the call fails.
            FSAgentServer.printCheckVulRequestBatchToFile(batch);
            LorlerixService lorlerixService = lorlerixServiceFactory.create();
            return lorlerixService.checkVulnerabilities(apiKey,
                    null,
                    null,
                    projectInfoCollection, userKey);
        };
    }

    private CheckVulnerabilitiesResult aggregateResults(Collection<CheckVulnerabilitiesResult> listOfResults) {


        // No batches, for example a project without dependencies, give an empty result.
        return listOfResults.stream().reduce(this::combineResults).orElseGet(CheckVulnerabilitiesResult::new);

    }

    /**
     * Creates a fresh result whose only set field is the merged map. For example, left {a:[v1]}
     * and right {a:[v2], b:[v3]} give {a:[v1, v2], b:[v3]}, and duplicate vulnerabilities for a
     * sha1 present in both are kept.
     */
    private CheckVulnerabilitiesResult combineResults
            (CheckVulnerabilitiesResult
                     left, CheckVulnerabilitiesResult right) {
        CheckVulnerabilitiesResult result = new CheckVulnerabilitiesResult();
        Map<String, Collection<VulnerabilityInfo>> map = new HashMap<>();
        Map<String, Collection<VulnerabilityInfo>> leftMap = left.getSha1ToVulnerabilitiesMap();
        Map<String, Collection<VulnerabilityInfo>> rightMap = right.getSha1ToVulnerabilitiesMap();

        merge(map, leftMap);
        merge(map, rightMap);

        result.setSha1ToVulnerabilitiesMap(map);
        return result;
    }

    /**
     * Appends each entry's vulnerabilities to the list under the same key in aggregateMap,
     * creating an empty ArrayList the first time a key is seen. The input map is only read.
     */
    private void merge(Map<String, Collection<VulnerabilityInfo>> aggregateMap, Map<String, Collection<VulnerabilityInfo>> map) {
        for (Map.Entry<String, Collection<VulnerabilityInfo>> entry : map.entrySet()) {
            if (!aggregateMap.containsKey(entry.getKey())) {
                aggregateMap.put(entry.getKey(), new ArrayList<>());
            }
            aggregateMap.get(entry.getKey()).addAll(entry.getValue());
        }
    }

}

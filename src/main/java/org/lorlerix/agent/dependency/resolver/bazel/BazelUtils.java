package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class BazelUtils {
    private static final Logger logger = LoggerFactory.getLogger(AbstractBazelLanguage.class);

    /**
     * This method has different cases to parse the rule blocks
     * Most of the blocks are in this format
     * new_go_repository(
     * name = "com_github_beorn7_perks",
     * commit = "3a771d992973f24aa725d07868b467d1ddfceafb",
     * importpath = "github.com/beorn7/perks",
     * )
     * <p>
     * But some of them are in the following format - this handles it
     * go_repository(name = "org_golang_x_sync",
     * build_file_proto_mode = "disable_global",
     * importpath = "golang.org/x/sync",
     * sum = "h1:qTphn...",
     * version = "v0.0.0-2...-cd5d..."
     * )
     *
     * @param lines lines representing output of the bazel query
     * @return list of RuleBlock
     */
    public static List<RuleBlock> bazelRuleBlocksParser(List<String> lines) {
        logger.debug("BazelUtils - bazelRuleBlocksParser - Start");
        boolean insideBlock = false;
        List<RuleBlock> ruleBlocks = new LinkedList<>();
        RuleBlock ruleBlock = null;
        for (String currLine : lines) {
            // Inside a block, every line, the closing ")" included, is appended before the end
            // check.
            if (insideBlock) {
                ruleBlock.getBlockInfo().add(currLine);
            }
            // A block opens, while none is open, on a line ending with '(' or on a line whose
            // first argument follows the '(' and ends with ','. Its name is the text before the
            // first '(', and that first argument is its first line after the '(' marker.
            if ((currLine.trim().endsWith(Character.toString('(')) || (currLine.contains("(") && currLine.trim().endsWith(",")))
                    && !insideBlock) {
                insideBlock = true;
                ruleBlock = new RuleBlock(currLine.substring(0, currLine.indexOf('(')), new LinkedList<>());
                ruleBlock.getBlockInfo().add(Character.toString('('));
                if (!currLine.trim().endsWith(Character.toString('('))) {
                    ruleBlock.getBlockInfo().add(currLine.substring(currLine.indexOf('(') + 1));
                }
            }
            // Only a line that is exactly ")" closes a block; a block never closed is dropped.
            if (insideBlock && (currLine.trim().startsWith(Character.toString(')')) && currLine.length()< 2)) {
                insideBlock = false;
                ruleBlocks.add(ruleBlock);
            }
        }
        logger.debug("BazelUtils - bazelRuleBlocksParser - End");
        return ruleBlocks;
    }
}

/*
 * Computes the largest and smallest accumulated offset reachable from a node in a graph of runs,
 * recursing through links to nodes owned by other runs. upperBound walks forward, and from a run's
 * start it also jumps to that run's end, adding the run's length. lowerBound mirrors this
 * backward, subtracting the length when entered at a run's end. Reaching a TerminalRun stops the
 * recursion and returns the slack passed in.
 */
package app;

import java.util.ArrayList;

public final class PathSlackCalculator {
    public PathRun root = null;
    public final ArrayList nodes = new ArrayList<>();

    public PathSlackCalculator(PathRun root) {
        this.root = root;
    }

    public static long upperBound(RunNode curNode, long curSlack) {
        PathRun parentNode = curNode.run;

        if (parentNode instanceof TerminalRun) {
            return curSlack;
        }

        ArrayList children = curNode.links;
        int nSize = children.size();
        long maxSlack = curSlack;

        for (int i = 0; i < nSize; i++) {
            RunLink node = (RunLink) children.get(i);

            if (node instanceof RunNode) {
                RunNode childNode = (RunNode) node;

                // Links to nodes of the same run are skipped; that run is followed only through
                // the start-to-end step below. Each child's own offset is added to the slack.
                if (childNode.run != parentNode) {
                    maxSlack = Math.max(maxSlack,
                                        upperBound(childNode, curSlack + childNode.offset));
                }
            }
        }

        if (curNode == parentNode.start) {
            long allLength = parentNode.length();
            RunNode toNode = parentNode.end;
            long remainingLength = curSlack + allLength;
            // Example: slack 5 at the start of a run of length 10 gives remaining 15. With end
            // offset 3, the candidate 15 - 3 = 12 competes with the child maxima and the end
            // node's own bound.
            long slack = Math.max(Math.max(maxSlack, upperBound(toNode, remainingLength)),
                                  remainingLength - toNode.offset);

            return slack;
        } else {
            return maxSlack;
        }
    }

    public static long lowerBound(RunNode curNode, long curSlack) {
        PathRun parentNode = curNode.run;

        if (parentNode instanceof TerminalRun) {
            return curSlack;
        }

        ArrayList children = curNode.links;
        int nSize = children.size();
        long minSlack = curSlack;

        for (int i = 0; i < nSize; i++) {
            RunLink node = (RunLink) children.get(i);

            if (node instanceof RunNode) {
                RunNode childNode = (RunNode) node;

                if (childNode.run != parentNode) {
                    minSlack = Math.min(minSlack,
                                        lowerBound(childNode, curSlack + childNode.offset));
                }
            }
        }

        if (curNode == parentNode.end) {
            long allLength = parentNode.length();
            RunNode toNode = parentNode.start;
            long remainingLength = curSlack - allLength;
            // Mirror of the upper case: entering at the end with slack 20 and length 10 gives 10,
            // and the start node's offset is subtracted from that.
            long slack = Math.min(Math.min(minSlack, lowerBound(toNode, remainingLength)),
                                  remainingLength - toNode.offset);

            return slack;
        } else {
            return minSlack;
        }
    }
}

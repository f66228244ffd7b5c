/*
 * Computes PageRank over crawled pages and writes each page's final rank to a ranks table. Each
 * crawled row becomes a pair keyed by the row key, with the value "rank,oldRank,hashed outlinks"
 * and both ranks starting at 1.0. Each round spreads every page's rank along its outlinks, sums
 * the shares per page, joins the sums with the previous state and recomputes the rank, keeping the
 * prior rank for a convergence check. The loop ends once enough pages change by less than the
 * threshold, and then every rank is stored.
 */
package cis5550.jobs;

import cis5550.flame.FlameContext;
import cis5550.flame.FlamePair;
import cis5550.flame.FlamePairRDD;
import cis5550.flame.FlameRDD;
import cis5550.kvs.Row;
import cis5550.tools.Hasher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageRank {
	private final static String CRAWL_TABLE = "pt-crawl";
	private final static String INDEX_TABLE = "pt-index";
	private final static String PAGE_RANKS_TABLE = "pt-pageranks";
	/**
	 * Damping factor d: a new rank is (1-d) plus the d-weighted shares the page receives.
	 */
	private static double decayFactor = 0.85;


	public static void run(FlameContext context, String[] args) throws Exception {
		// Accepts one or two arguments: the convergence threshold, then an optional percentage of
		// pages that must converge.
		if (args == null || args.length > 2 || args.length == 0) {
			context.output("Wrong args input! Syntax: FlameSubmit <server> <jarFile> <className> <threshold> (<prob>)");
			return;
		}

		double threshold = Double.valueOf(args[0]);
		double prob = 100.0;
		if (args.length == 2) {
			prob = Double.valueOf(args[1]);
		}

		// With prob 90, percent is 0.9, so 90% of pages must converge; the default of 100 requires
		// all of them.
		double percent = prob / 100.0;
		// Strings from makePairs are collected and re-parallelized, then split at the first comma
		// into the row key and the value "rank,oldRank,links".
		FlamePairRDD state = context.parallelize(context.fromTable(CRAWL_TABLE,
				(FlameContext.RowToString & Serializable)
						row -> makePairs(context, row, 1.0, 1.0))
				.collect())
				.mapToPair((FlameRDD.StringToPair & Serializable)
						pair -> new FlamePair(pair.split(",", 2)[0], pair.split(",", 2)[1]));

		state.saveAsTable("state");

		long iteration = 0;
		while (true) {
			FlamePairRDD transferTable = state.flatMapToPair((FlamePairRDD.PairToPairIterable & Serializable)
					pair -> computeTransferTable(pair));
			transferTable.saveAsTable("transfer" + iteration);
			// Shares are summed per page from "0.0"; a page receiving 0.425 and 0.2 gets 0.625.
			FlamePairRDD aggregateTable = transferTable.foldByKey("0.0",
					(FlamePairRDD.TwoStringsToString & Serializable)
							(oldValue, value) -> "" + (Double.valueOf(oldValue) + Double.valueOf(value)));
			aggregateTable.saveAsTable("aggregate" + iteration);

			// updateStateTable reads each joined value as four comma fields: summed share, current
			// rank, previous rank, outlinks.
			FlamePairRDD joinTable = aggregateTable.join(state);
			joinTable.saveAsTable("join" + iteration);

			state = joinTable.flatMapToPair((FlamePairRDD.PairToPairIterable & Serializable)
					pair -> updateStateTable(pair));
			state.saveAsTable("updatedState" + iteration);

			// Each page yields "1" if its new and previous ranks differ by less than the
			// threshold, otherwise "0"; the fold adds these up.
			String convergedCount = state.flatMap((FlamePairRDD.PairToStringIterable & Serializable)
					pair -> getNumberOfConvergence(pair, threshold))
					.fold("0", (FlamePairRDD.TwoStringsToString & Serializable)
							(oldValue, value) -> "" + (Integer.valueOf(oldValue) + Integer.valueOf(value)));

			int pageCount = state.collect().size();
			System.out.println(pageCount * percent);
			System.out.println(convergedCount);
			// For 200 pages at percent 0.9, at least 180 must have converged before the loop
			// stops.
			if (Integer.valueOf(convergedCount) >= pageCount * percent) {
				break;
			}
			iteration ++;
		}

		state.flatMapToPair((FlamePairRDD.PairToPairIterable & Serializable)
				pair -> postProcessing(context, pair));
		context.output("OK");
	}

	private static List<String> getNumberOfConvergence(FlamePair pair, double threshold) {
		if (pair == null) {
			return new ArrayList<>();
		}
		String[] content = pair._2().split(",", 3);
		// content[0] is the new rank and content[1] is the rank from the round before.
		if (Math.abs(Double.valueOf(content[0]) - Double.valueOf(content[1])) < threshold) {
			return Arrays.asList("1");
		}
		return Arrays.asList("0");
	}

	/**
	 * Write ranks to pt-pageranks table
	 * @throws Exception
	 */
	private static ArrayList<FlamePair> postProcessing(FlameContext context, FlamePair pair) throws Exception {
		if (pair == null) {
			return new ArrayList<>();
		}
		String url = pair._1();
		// The rank is the first field of the value; the previous rank and the links are dropped.
		String rank = pair._2().split(",", 2)[0];
		Row row = new Row(url);
		row.put("rank", rank);
		context.getKVS().putRow(PAGE_RANKS_TABLE, row);

		return new ArrayList<>();
	}


	/**
	 * Returns the absolute difference between the new and previous rank as a single string.
	 */
	private static List<String> getMaximumChange(FlamePair pair) {
		if (pair == null) {
			return new ArrayList<>();
		}
		String[] content = pair._2().split(",", 3);
		double nextAvg = Double.valueOf(content[0]);
		double avg = Double.valueOf(content[1]);
		return Arrays.asList("" + Math.abs(nextAvg - avg));
	}


	/**
	 * Update new rank
	 * @throws Exception
	 */
	private static List<FlamePair> updateStateTable(FlamePair pair) throws Exception {
		if (pair == null) {
			return new ArrayList<>();
		}
		String key = pair._1();
		String[] content = pair._2().split(",", 4);
		if (content.length != 4) {
			return new ArrayList<>();
		}
		double oldRank = Double.valueOf(content[1]);
		double rank = Double.valueOf(content[0]);
		List<FlamePair> newData = new ArrayList<>();
		String urls = content[3];
		// NR_u = (1-d) + d * sum(PR_v / C_v); the aggregated value already includes d
		double newRank = (1 - decayFactor) + rank;
		// The oldest rank field is dropped, and the current rank becomes the stored oldRank.
		newData.add(new FlamePair(key, newRank + "," + oldRank + "," + urls));
		return newData;

	}

	/**
	 * Distribute d * PR_u / C_u across outgoing link edges
	 */
	private static List<FlamePair> computeTransferTable(FlamePair pair) {
		if (pair == null) {
			return new ArrayList<>();
		}
		String key = pair._1(); // u: key
		String[] content = pair._2().split(",", 3);
		if (content.length < 3) {
			return null;
		}
		double rank = Double.valueOf(content[0]); // PR_u
		double oldRank = Double.valueOf(content[1]);
		String[] urls = content[2].split(","); // all outlinks of u
		int linkNum = urls.length;
		List<FlamePair> newData = new ArrayList<>();
		// A zero share for the page itself keeps pages without inlinks present after foldByKey and
		// join.
		newData.add(new FlamePair(key, "0.0"));

		for (String url : urls) {
			if (url.equals("")){
				continue;
			}
			// rank_v = d * PR_u / C_u
			double newRank = decayFactor * rank/linkNum;
			newData.add(new FlamePair(url, newRank + ""));
		}
		return newData;

	}


	/**
	 * Make key,rank,oldRank,hashedURLs strings
	 */
	private static String makePairs(FlameContext context, Row row, double rank, double oldRank) {
		try {
			String pageURL = row.get("url");
			String content = row.get("page");
			if (pageURL == null || content == null) {
				return null;
			}
			List<String> urls = Crawler.extractURLsAndAnchors(context.getKVS(), content, pageURL);

			StringBuilder sb = new StringBuilder();
			for (String url : urls) {
				// Each outlink is stored as its Hasher hash.
				sb.append(Hasher.hash(url) + ",");
			}
			// Drops the trailing comma; with no URLs the builder is empty, so this throws and the
			// catch returns an empty link list.
			sb.deleteCharAt(sb.length() - 1);
			// <key>,<rank>,<oldRank>,<hashed outlinks>
			return row.key() + "," + rank + "," + oldRank + "," + sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return row.key() + "," + rank + "," + oldRank + ",";
		}
	}

}

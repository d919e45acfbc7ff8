package org.vallavik.meta;

import org.vallavik.gui.View;
import org.vallavik.util.MatrixTools;
import org.vallavik.util.ProgressThread;

/**
 * Step 9, replicator-dynamics network analysis of an experiment co-occurrence table: getClique
 * finds the clique weights, then getSubnets the subnet of the rows they select. This thread is
 * the view of both and is done when getSubnets is; it then prints the subnet and its frequency on
 * the console, where its parts report.
 */
public class getRdna extends ProgressThread implements View {

	private int[][] table;
	private float threshold;
	private float sum;
	private getClique clique;
	private getSubnets subnets;

	/**
	 * A thread named "rdna"; init gives it its work.
	 */
	public getRdna() {
		setThreadName("rdna");
		setProgressString("RDNA: %");
	}

	/**
	 * Sets the co-occurrence table, the clique threshold (the change at which getClique stops)
	 * and the subnet threshold (the running sum of clique weights that selects the rows; 0 or
	 * less selects rows weighing at least 1/n).
	 */
	public void init(int[][] table, float threshold, float sum) {
		this.table = table;
		this.threshold = threshold;
		this.sum = sum;
	}

	/**
	 * Starts getClique on the table; update() takes it from there.
	 */
	@Override
	public void run() {
		setProgress(0);
		clique = new getClique();
		clique.init(table, threshold);
		clique.setView(this);
		// run() returns once getClique starts; the work goes on in the children's threads, and
		// update() decides when this step is done.
		clique.start();
	}

	/**
	 * Called on the children's threads: starts getSubnets once getClique is done, follows its
	 * progress, and ends this step when it is done.
	 */
	@Override
	public void update(String message) {
		// Clique reports before it is done are ignored; only the finished clique weights start
		// getSubnets.
		if ("clique".equals(message) && clique.isDone()) {
			// A stop set during getClique keeps getSubnets from starting, so no subnet is printed.
			if (stop) return;
			subnets = new getSubnets();
			subnets.init(table, clique.getResult(), sum);
			subnets.setView(this);
			subnets.start();
		}
		else if ("getSubnets".equals(message)) {
			// Until getSubnets is done, its progress becomes this thread's progress.
			if (!subnets.isDone()) {
				setProgress(subnets.getProgress());
				updateUI();
				return;
			}
			System.out.println("getRdna: subnet, frequency " + subnets.getFrequency());
			if (subnets.getSubnet() != null) MatrixTools.print(subnets.getSubnet());
			setDone();
			updateUI();
		}
	}
}

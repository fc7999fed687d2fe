/*
 * Runs one or more batches of a task through an ordered chain of BatchProcessor steps as commonj
 * Work. Each batch is marked processing and saved, then passed to every processor in insertion
 * order together with one shared cache map, then saved as completed, failed or paused. A pause is
 * checked before each processor and after the chain, and it leaves the remaining batches
 * untouched. setStop raises a volatile flag and disables every processor, so another thread can
 * halt the run.
 */
package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import commonj.work.Work;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class BatchChainTask 
	implements Work
{
	private EntitiesMediator entitiesMediator;
	
	/**
	 * Null until the first addProcessor call; run and stopIt iterate it, so at least one processor
	 * is added before the work is scheduled.
	 */
	private LinkedList<BatchProcessor> processors;
	
	private List<Batches> batches;
	
	/**
	 * Volatile because setStop is called from another thread while run polls it through
	 * shouldPause.
	 */
	private volatile boolean stopFlag;
	
	/**
	 * Created once per task and passed to every processor for every batch, so values put by one
	 * step are visible to later steps and later batches.
	 */
	private Map<String, Object> cache;
	
	public BatchChainTask(EntitiesMediator entitiesMediator, Batches batch)
	{
		TaskLogger.fine("BatchChainTask", "Constructor", "Construct BatchChainTask: entitiesMediator=" 
				+ entitiesMediator + ", batch=" + batch);
		batches = new ArrayList<Batches>();
		batches.add(batch);
		this.entitiesMediator = entitiesMediator;
		cache = new HashMap<String, Object>();
	}
	
	public BatchChainTask(EntitiesMediator entitiesMediator, List<Batches> batches)
	{
		TaskLogger.fine("BatchChainTask", "Constructor", "Construct BatchChainTask: entitiesMediator=" 
				+ entitiesMediator + ", batches=" + batches);
		// Copies the list, so later changes to the caller's list do not alter which batches run.
		this.batches = new ArrayList<Batches>();
		this.batches.addAll(batches);
		this.entitiesMediator = entitiesMediator;
		cache = new HashMap<String, Object>();
	} 
	
	public void addProcessor(BatchProcessor processor)
	{
		TaskLogger.fine("BatchChainTask", "addProcessor", "Enter addProcessor: processor=" + processor);
		try
		{
			if (processors == null)
			{
				processors = new LinkedList<BatchProcessor>();
			}
			processors.addLast(processor);
		} finally {
			TaskLogger.fine("BatchChainTask", "addProcessor", "Exit addProcessor");
		}
	}
	
	@Override
	public void run() 
	{
		TaskLogger.fine("BatchChainTask", "run", "Enter run");
		try
		{
			for (Batches batch: batches)
			{
				batch.setStatus(Long.valueOf(Constants.BATCH_STATUS_PROCESSING));
				batch.setStartTime(new Timestamp(System.currentTimeMillis()));
				batch.setStopTime(null);
				entitiesMediator.updateBatches(batch);
				try
				{
					for (BatchProcessor processor: processors)
					{
						// Checked before each processor, so a stop requested mid-chain skips the
						// remaining steps.
						if (shouldPause()) break;
						processor.processBatch(batch, cache);
					}
					if (shouldPause())
					{
						// Paused: reset the batch and stop processing the remaining batches
						batch.setStartTime(null);
						batch.setStopTime(null);
						batch.setStatus(Long.valueOf(Constants.BATCH_STATUS_PAUSED));
						return;
					}
					// A processor may already have set another status on the batch; only a batch
					// still marked processing becomes completed.
					if (batch.getStatus().longValue() == Constants.BATCH_STATUS_PROCESSING)
					{
						batch.setStopTime(new Timestamp(System.currentTimeMillis()));
						batch.setStatus(Long.valueOf(Constants.BATCH_STATUS_COMPLETED));
					}
				} catch (Exception ex) {
					TaskLogger.severe("BatchChainTask", "run", "Unknown", ex);
					batch.setStatus(Long.valueOf(Constants.BATCH_STATUS_FAIL));
					batch.setStopTime(new Timestamp(System.currentTimeMillis()));
					addError(Long.valueOf(Constants.ERROR_BATCH_PROCESSING_UNKNOWN), Utils.captureStackTrace(ex));
				} finally {
					// Also runs on the pause return, so a paused batch is saved with cleared times
					// and paused status.
					entitiesMediator.updateBatches(batch);
				}
			}
		} catch (Exception ex) {
			// Reached when saving a batch's status fails outside the per-batch catch; the
			// exception is wrapped and rethrown so the work manager sees the failure.
			TaskLogger.severe("BatchChainTask", "run", "Unknown", ex);
			throw new RuntimeException(ex);
		} finally {
			TaskLogger.fine("BatchChainTask", "run", "Exit run");
		}
	}

	@Override
	public boolean isDaemon() 
	{
		return true;
	}

	@Override
	public void release() 
	{
	}

	private void stopIt() 
	{
		TaskLogger.fine("BatchChainTask", "stopIt", "Enter stopIt");
		try
		{
			TaskLogger.fine("BatchChainTask", "stopIt", "Setting stop flag!!");
			stopFlag = true;
			TaskLogger.info("BatchChainTask", "stopIt", "Loop through batch processors to set the enable flag...");
			// Disabling each processor makes its own shouldPause return true without a database
			// lookup.
			for (BatchProcessor processor: processors)
			{
				TaskLogger.info("BatchChainTask", "stopIt", "Set the enable flag of " + processor + "...");
				processor.setEnableFlag(false);
			}
		} finally {
			TaskLogger.fine("BatchChainTask", "stopIt", "Exit stopIt");
		}
	}

	public Long getTaskID() 
	{
		return batches.get(0).getTaskID();
	}
	
	public Task getTask()
	{
		return entitiesMediator.findTaskById(getTaskID());
	}

	public void setStop() 
	{
		stopIt();
	}
	
	protected Logger getLogger()
	{
		return TaskLogger.get();
	}
	
	protected void addError(Long errorCode, String errorMessage)
	{
		TaskLogger.fine("BatchChainTask", "addError", "Enter addError: errorCode=" + errorCode 
				+ ", errorMessage=" + errorMessage);
		
		try
		{
			entitiesMediator.addError(batches.get(0).getTaskID(), errorCode, errorMessage);
		} finally {
			TaskLogger.fine("BatchChainTask", "addError", "Exit addError");
		}
	}
	
	/**
	 * The first batch's task ID stands for the whole chain; this is true once setStop has run or
	 * once the mediator reports that the task should pause.
	 */
	protected boolean shouldPause()
	{
		return stopFlag || entitiesMediator.shouldPauseTask(batches.get(0).getTaskID());
	}
}

/*
 * Gives the task subsystem its database access through JPA: it creates, reads, updates and deletes
 * tasks, batches, errors, audits, execution records, servers, application locks and task queue
 * entries. Each instance method that touches the database works through an EntityManager obtained
 * from getEntityManager and closes it in a finally block, so returned entities are detached and no
 * two calls share a transaction. The EntityManagerFactory behind those managers is created lazily
 * on the first call and reused afterwards by the same instance. Writes run in an EntityTransaction
 * on their own manager. On failure they roll back if the transaction is still active and rethrow,
 * mostly wrapped in RuntimeException and in a few methods unwrapped. Composite operations, such as
 * deleting every task of one creator, run one transaction per task rather than one for the whole
 * set.
 */
package com.ibm.ecm.task.entities.controller;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.ApplicationLock;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.TaskQueue;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.Session;

/* Object used to access task entities in the database */
public class EntitiesMediator {
	
	/*Entity Manager Factory*/
	private EntityManagerFactory emf;

	/**
	 * Persistence unit name used only while emf is still null, on the first getEntityManager call;
	 * when it is null the name is taken from ContextParams.getShardInstance() instead.
	 */
	private String persistenceUnit;
	
	/**
	 * Leaves persistenceUnit null, so the unit name is read from the shared ContextParams on first
	 * database access, unless setEntityManagerFactory supplies a factory before that.
	 */
	public EntitiesMediator() {
		
		TaskLogger.finer("EntitiesMediator", "Constructor", "Instantiating " +
				"new instance");
	}
	
	/* constructor */
	/**
	 * @param persistenceUnit
	 */
	public EntitiesMediator(String persistenceUnit) {
		
		// Only stores the name; the factory lookup that uses it is deferred to the first database
		// call in getEntityManager.
		this.persistenceUnit = persistenceUnit;
		
	}

	/**
	 * Add batch to database - insert
	 * @param creator
	 * @param taskID
	 * @param sequenceId
	 * @param batchData
	 */
	public void addBatch (String creator, Long taskID, Long sequenceId, byte[] batchData) {
		String strMethodName ="addBatch";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter addBatch: " +
				"creator="+creator+", " + "taskID="+taskID+", " +""+
						"sequenceId=" +sequenceId+", "+"batchData="+batchData);
		
		try {
			TaskLogger.finer("EntitiesMediator", strMethodName, "adding a new batch to task " + taskID + "...");
			
			// The batch is built here and handed to createBatches, which persists it in its own
			// transaction and reports a failure as a RuntimeException after rollback; fields not
			// set here keep whatever the Batches constructor gives them.
			Batches batch = getNewBatches();
			batch.setBatchData(batchData);
			batch.setSequenceId(sequenceId);
			batch.setTaskID(taskID);
			batch.setCreatedBy(creator);
			createBatches(batch);
			
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit addBatch");
		}
	}
	
	
	/**
	 * @param taskID
	 * @param errorCode
	 * @param errorMessage
	 */
	public void addError (Long taskID, Long errorCode, String errorMessage) {
		String strMethodName = "addError";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter addError: " +
				"taskID="+taskID+", " + "errorCode="+errorCode+", " +""+
						"errorMessage=" +errorMessage);
		
		try {
			TaskLogger.finer("EntitiesMediator", strMethodName, "adding a new task error to task " + taskID + "" + 
					errorMessage);
			
			TaskError taskError = getNewTaskError();
			taskError.setErrorCode(errorCode);
			// Messages longer than Constants.MAX_ERROR_MESSAGE_LENGTH are cut to exactly that many
			// characters, so a message one character over the limit loses only its last character.
			// errorMessage must not be null, because its length is read before anything is stored.
			if (errorMessage.length() > Constants.MAX_ERROR_MESSAGE_LENGTH) {
				errorMessage = errorMessage.substring(0, Constants.MAX_ERROR_MESSAGE_LENGTH);
			}
			taskError.setErrorMessage(errorMessage);
			// The creation time comes from the local clock at call time, not from the database.
			taskError.setCreateTime(new java.sql.Timestamp(System.currentTimeMillis()));
			taskError.setTaskID(taskID);
			// Persisting is delegated, so the error row is committed in its own transaction,
			// independent of any other work the caller has in progress.
			createTaskError(taskError);
			
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit addError");
		}
	}
	
	/**
	 * Persist application lock
	 * @param applicationLock
	 * @throws Exception
	 */
	public void createApplicationLock(ApplicationLock applicationLock) throws Exception {
		// Failures propagate as the original exception type, which is why the method declares
		// throws Exception; callers catch persistence exceptions directly instead of unwrapping a
		// RuntimeException as they must for most other writers here.
		String strMethodName = "createApplicationLock";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createApplicationLock: " +
				"applicationLock="+applicationLock);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(applicationLock);
				em.getTransaction().commit();
			} catch (Exception ex) {
				try {
					// Rollback is only allowed on an active transaction, so it is skipped when
					// begin failed or a failed commit has already ended the transaction.
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					// When the rollback itself fails, the rollback failure is what the caller
					// receives, and the original exception only reaches standard error through
					// printStackTrace.
					ex.printStackTrace();
					throw e;
				}
				throw ex;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createApplicationLock");
		}
		
	}
	
	/* create Audit */
	/**
	 * @param audit
	 */
	public void createAudit(TaskAudit audit) {
		// Persists a new audit; any failure is logged at severe level, rolled back if a
		// transaction is open, and rethrown as an unchecked RuntimeException.
		String strMethodName = "createAudit";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createAudit: " +
				"audit="+audit);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(audit);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
					throw new RuntimeException(e);
				}
				// The original cause stays inside the RuntimeException, so callers can reach it
				// through getCause.
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createAudit");
		}
	}
	
	
	/**
	 * Persist batch
	 * @param batches
	 */
	public void createBatches(Batches batches) {
		// Same persist-and-commit pattern as createAudit. persist is for new batches; rows that
		// already exist are written through updateBatches, which merges.
		String strMethodName = "createBatches";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createBatches: " +
				"batches="+batches);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(batches);
				em.getTransaction().commit();
			} catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createBatches");
		}
	}
	
	/**
	 * Created server entry
	 * @param server
	 */
	public void createServer(Server server) {
		// Nothing is logged through TaskLogger here; the original exception is wrapped and
		// rethrown, and only a failing rollback prints the original stack trace.
		String strMethodName = "createServer";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createServer: " +
				"server="+server);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(server);
				em.getTransaction().commit();
			} catch (Exception ex) {
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					ex.printStackTrace();
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createServer");
		}
	}
	
	/* create Task Error */
	/**
	 * @param taskError
	 */
	public void createTaskError(TaskError taskError) {
		// addError trims the message before calling this; a TaskError passed in directly is
		// persisted without any length check.
		String strMethodName = "createTaskError";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createTaskError: " +
				"taskError="+taskError);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(taskError);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createTaskError");
		}
	}
	
	/**
	 * @param taskExecutionRecord
	 */
	public void createTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		// Persists one execution record in its own transaction; a failure is logged, rolled back
		// and rethrown wrapped.
		String strMethodName = "createTaskExecutionRecord";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter createTaskExecutionRecord: " +
				"taskExecutionRecord="+taskExecutionRecord);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(taskExecutionRecord);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit createTaskExecutionRecord");
		}
	}
	
	/**
	 * Removes every audit row with a single bulk JPQL DELETE and returns the count reported by
	 * executeUpdate; a bulk delete runs directly against the database, so audit objects already
	 * loaded elsewhere are not updated.
	 */
	public int deleteAllAudits() {
		String strMethodName = "deleteAllAudits";
		TaskLogger.finer("EntitiesMediator", strMethodName, strMethodName);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = em.createQuery("DELETE FROM Audit a");
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			// The finally block logs the count even while an exception is in flight, and in that
			// case it still shows 0.
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
/**
 * @param originator
 * @return count of records deleted
 */
	public int deleteAllAuditsByOriginator(String originator) {
		String strMethodName = "deleteAllAuditsByOriginator";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter "+strMethodName+": " +
				"creator="+originator);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// Only audits whose originator equals the argument are removed, all in one
				// transaction, and the return value is the row count reported by the database.
				Query query = em.createQuery("DELETE FROM Audit b where b.originator = :originator");
				query.setParameter("originator", originator);
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit "+strMethodName+": result="+deletedRecs);
		}
		
		return deletedRecs;
			
	}
	
	/**
	 * @param taskID
	 * @return count of records deleted
	 */
	public int deleteAllBatches(Long taskID) {
		// Bulk-deletes every batch whose taskID equals the argument in one transaction and returns
		// the affected row count, so zero means the task had no batches.
		String strMethodName = "deleteAllBatches";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllBatches: " +
				"taskID="+taskID);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = null;
				query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid");
				query.setParameter("tid", taskID );
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
				
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllBatches: result=" + deletedRecs);
		}
			
		return deletedRecs;
	}
	
	/**
	 * @param taskID
	 * @param batchStatus
	 * @return count of records deleted
	 */
	public int deleteAllBatchesWithStatus(Long taskID, Long batchStatus) {
		// Both conditions must hold, so batches of the task with any other status stay. Example: a
		// task with three batches, one of which has the given status, keeps two rows and the call
		// returns 1.
		String strMethodName = "deleteAllBatchesWithStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllBatchesWithStatus: " +
				"taskID="+taskID+", "+"status=" + batchStatus);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid AND " +
						" b.status = :status" );
				query.setParameter("tid", taskID );
				query.setParameter("status", batchStatus);
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllBatchesWithStatus: result="+ deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * @param deleteBatchesToo
	 * @param deleteErrorsToo
	 * @return count of tasks deleted
	 */
	public int deleteAllTasks(boolean deleteBatchesToo, boolean deleteErrorsToo) {
		// Empties the task tables in a single transaction: batches and errors only when requested,
		// execution records and tasks always, so either all of the chosen deletes commit or none
		// do.
		String strMethodName = "deleteAllTasks";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllTasks");
		
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = null;
				// deletedRecs is overwritten by every statement, so only the last one, the Task
				// delete, determines the returned count.
				if(deleteBatchesToo) {
					query = em.createQuery("DELETE FROM Batches b");
					deletedRecs = query.executeUpdate();
					TaskLogger.fine("EntitiesMediator", strMethodName, "ALL batches deleted (" + deletedRecs+")!!");
				}
				if(deleteErrorsToo) {
					query = em.createQuery("DELETE FROM TaskError b");
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", strMethodName, "ALL task errors deleted (" + deletedRecs+")!!");
				}
				
				// Execution records are deleted here regardless of deleteErrorsToo, whereas
				// deleteTask removes them only together with the errors.
				query = em.createQuery("DELETE FROM TaskExecutionRecord b");
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task execution records : " + deletedRecs + " deleted...");
				
				// The task rows are removed last, after the other rows that carry a taskID.
				query = em.createQuery("DELETE FROM Task t");
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", strMethodName, "ALL tasks deleted (" + deletedRecs+")!!");
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllTasks: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * Delete all tasks created by user
	 * 
	 * @param creator
	 * @param deleteBatchesToo
	 * @param deleteErrorsToo
	 * @return count of tasks deleted
	 */
	public int deleteAllTasksCreatedBy(String creator,
			boolean deleteBatchesToo, boolean deleteErrorsToo) {
		
		String strMethodName = "deleteAllTasksCreatedBy";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllTasksCreatedBy: " +
				"creator="+creator+", "+"deleteBatchesToo=" +deleteBatchesToo+", "+"" +
						"deleteErrorsToo=" +deleteErrorsToo);
		
		int deletedRecs = 0;
		try { 
			// Only tasks whose creator equals the given name exactly are selected. A null
			// creator selects no task.
			List<Task> listOfTasks = null;
			// The task list is read with its own manager, which is closed before any deletion
			// starts; each deleteTask call then opens and commits a separate transaction.
			EntityManager em = getEntityManager();
			try {
				TypedQuery<Task> query = em.createQuery("SELECT t FROM Task t WHERE t.createdBy = :createdBy", Task.class);
				query.setParameter("createdBy", creator);
				listOfTasks = query.getResultList();
			} finally {
				em.close();
			}
			// Deletion is not atomic across tasks: if the third deleteTask throws, the first two
			// stay deleted, the exception propagates and no count is returned. The counter counts
			// every listed task whatever deleteTask returned, so a task that was removed
			// concurrently still counts as one.
			for(Task task : listOfTasks ) {
				this.deleteTask(task.getId(), deleteBatchesToo, deleteErrorsToo);
				deletedRecs++;
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllTasksCreatedBy: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * Delete all tasks created by user, filtered by status
	 * 
	 * @param creator
	 * @param status
	 * @param deleteBatchesToo
	 * @param deleteErrorsToo
	 * @return count of tasks deleted
	 */
	public int deleteAllTasksCreatedByWithStatus(String creator, Long status,
			boolean deleteBatchesToo, boolean deleteErrorsToo) {
		
		String strMethodName = "deleteAllTasksCreatedByWithStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllTasksCreatedByWithStatus: " +
				"creator="+creator+", status="+status+", deleteBatchesToo=" +deleteBatchesToo+", "+"" +
						"deleteErrorsToo=" +deleteErrorsToo);
		
		int deleted = 0;
		try { 
			// Page size Integer.MAX_VALUE with page 0 gives offset 0 times MAX_VALUE, which is 0,
			// and no practical limit, so every matching task is fetched in one list.
			List<Task> tasks = getTasksWithStatusAndCreator(creator, status, Integer.MAX_VALUE, 0);
			for (Task t:tasks){
				// Each task is deleted in its own transaction, so a failure part way through
				// leaves the earlier deletions committed.
				deleteTask(t.getId(), deleteBatchesToo, deleteErrorsToo);
				deleted ++;
			}
			// Returning inside the try still runs the finally block, which logs the final count.
			return deleted; 
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllTasksCreatedByWithStatus: result="+deleted);
		}
		
	}
	
	/**
	 * Delete all tasks, filtered by status
	 * 
	 * @param status
	 * @param deleteBatchesToo
	 * @param deleteErrorsToo
	 * @return count of tasks deleted
	 */
	public int deleteAllTasksWithStatus(Long status, boolean deleteBatchesToo, boolean deleteErrorsToo) {
		
		String strMethodName = "deleteAllTasksWithStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllTasksWithStatus: " +
				"status="+status+", deleteBatchesToo="+deleteBatchesToo+", deleteErrorsToo=" +deleteErrorsToo);
		
		int deleted = 0;
		try { 
			// The matching tasks are fetched once, up front, through the exact-status named query,
			// so tasks that reach this status while the deletions are running are not included.
			List<Task> tasks = getTasksWithStatus(status, Integer.MAX_VALUE, 0);
			for (Task t:tasks){
				deleteTask(t.getId(), deleteBatchesToo, deleteErrorsToo);
				deleted ++;
			}
			return deleted;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllTasksWithStatus: result="+deleted);
		}
		
	}
	
	/**
	 * Delete application lock
	 * @param applicationLock
	 * @return count of records deleted
	 */
	public int deleteApplicationLock(ApplicationLock applicationLock) {
		
		String strMethodName = "deleteApplicationLock";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAllTasksWithStatus: " +
				"applicationLock="+applicationLock);
		
		// The result starts at 1 and is returned unchanged whenever no exception escapes, so it is
		// not a row count read from the database.
		int deleted = 1;
		try { 
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// merge attaches a managed copy of the possibly detached lock to this manager,
				// because remove accepts only managed instances; the returned copy, not the
				// argument, is the one removed.
				applicationLock = em.merge(applicationLock);
				em.remove(applicationLock);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAllTasksWithStatus: result="+deleted);
		}
		
		return deleted;
	}


	
	/**
	 * @param auditID
	 * @return count of records deleted
	 */
	public int deleteAudit(Long auditID) {
		String strMethodName = "deleteAudit";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteAudit: " +
				"errorID="+auditID);
		
		int result = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// find returns a managed instance, or null when no audit has the id; in the found
				// case the merge that follows hands back that same managed instance.
				TaskAudit audit = em.find(TaskAudit.class, auditID);
				audit = em.merge(audit);
				em.remove(audit);
				em.getTransaction().commit();
				// result becomes 1 only after commit succeeds, and every failure is rethrown, so
				// the method either returns 1 or throws and never returns 0.
				result = 1;
			}
				
			catch (Exception ex) {	
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					ex.printStackTrace();
					throw new RuntimeException(e);
				}
					throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteAudit: result="+ result);
		}

		return result;
	}
	
	/**
	 * @param taskID
	 * @return count of records deleted
	 */
	public int deleteAuditsByTask(Long taskID) {
		// Bulk-deletes every audit carrying the given taskID in one transaction and returns the
		// number of rows the database reported.
		String strMethodName = "deleteAllAudits";
		TaskLogger.finer("EntitiesMediator", strMethodName, strMethodName);

		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = em.createQuery("DELETE FROM Audit a where a.taskID = :taskID");
				query.setParameter("taskID", taskID);
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+deletedRecs);
		}
		
		return deletedRecs;
		}
	
		
	/**
	 * Delete batch from database
	 * @param batchId
	 * @return count of records deleted
	 */
	public int deleteBatch(Long batchId) {
		String strMethodName = "deleteBatch";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteBatch");
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = em.createQuery("DELETE FROM Batches b where b.id=:bid" );
				// new Long(batchId) unboxes the argument first, so a null batchId throws
				// NullPointerException inside the try, which is then rolled back and rethrown
				// wrapped.
				query.setParameter("bid", new Long(batchId));
				deletedRecs = query.executeUpdate();
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteBatch: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * Delete server from database
	 * @param server
	 * @return count of records deleted
	 * @throws Exception
	 */
	public int deleteServer(Server server) throws Exception {
		// Removes the server with merge then remove and lets failures escape unwrapped under the
		// declared throws Exception; deletedRecs is set to 1 only after commit, so a call either
		// returns 1 or throws.
		String strMethodName = "deleteServer";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteServer: " +
				"server="+server);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				server = em.merge(server);
				em.remove(server);
				em.getTransaction().commit();
				deletedRecs = 1;
			}
			
			catch (Exception ex) {	
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					ex.printStackTrace();
					throw e;
				}
					throw ex;	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteServer: result="+deletedRecs);
		}
		
		return deletedRecs;
}
	
	/**
	 * @param taskID
	 * @param deleteBatches
	 * @param deleteErrors
	 * @return count of tasks deleted
	 */
	public int deleteTask(Long taskID, boolean deleteBatches, boolean deleteErrors) {
		// Removes one task and, on request, its dependent rows in one transaction, so a failure at
		// any step rolls back every step. The return value comes from the last statement, the Task
		// delete: 1 when the task row existed and 0 otherwise, even when child rows were removed.
		String strMethodName = "deleteTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTask: " +
				"taskID="+taskID+", "+"deleteBatches="+deleteBatches+", "+"deleteErrors="+deleteErrors);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = null;
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task " + taskID + "...");
				// deleteBatches controls only the Batches rows of the task.
				if(deleteBatches) {
					query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid" );
					query.setParameter("tid", new Long(taskID));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task " + taskID + ": " + deletedRecs + " batches deleted...");
					
				}
				// deleteErrors removes both the TaskError and the TaskExecutionRecord rows of the
				// task; with it false, both kinds are kept.
				if(deleteErrors) {
					query = em.createQuery("DELETE FROM TaskError b where b.taskID=:tid" );
					query.setParameter("tid", new Long(taskID));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task errors for task " + taskID + ": " + deletedRecs + " errors deleted...");
					query = em.createQuery("DELETE FROM TaskExecutionRecord b where b.taskID=:tid" );
					query.setParameter("tid", new Long(taskID));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task execution records for task " + taskID + ": " + deletedRecs + " errors deleted...");
				}
					
				// The task row itself is deleted last and always, whatever the two flags say.
				query = em.createQuery("DELETE FROM Task t where t.id=:tid" );
				query.setParameter("tid", new Long(taskID));
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task " + taskID + ": " + deletedRecs + " task deleted...");
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTask: result=" +
					""+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/* delete TaskError */
	/**
	 * @param errorID
	 * @return count of records deleted
	 */
	public int deleteTaskError(Long errorID) {
		String strMethodName = "deleteTaskError";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTaskError: " +
				"errorID="+errorID);
		
		int result = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// Deletes one error by primary key; result is set to 1 only after commit and every
				// failure is rethrown wrapped, so the method returns 1 or throws and never returns
				// 0.
				TaskError taskError = em.find(TaskError.class, errorID);
				taskError = em.merge(taskError);
				em.remove(taskError);
				em.getTransaction().commit();
				result = 1;
			}
				
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					ex.printStackTrace();
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
					throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTaskError: result="+ result);
		}

		return result;
	}
	
	/* delete TaskErrors */
	/**
	 * @param taskID
	 */
	public int deleteTaskErrors(Long taskID) {
		// Deletes a task's errors and its execution records in one transaction. The return value
		// is the number of execution records removed, because the second executeUpdate overwrites
		// the first count: 5 errors and 2 records give 2.
		String strMethodName = "deleteTaskErrors";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTaskErrors: " +
				"taskID="+taskID);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = em.createQuery("DELETE FROM TaskError b where b.taskID=:tid" );
				query.setParameter("tid", taskID);
				deletedRecs = query.executeUpdate();
				query = em.createQuery("DELETE FROM TaskExecutionRecord b where b.taskID=:tid" );
				query.setParameter("tid", taskID);
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task execution records for task " + taskID + ": " + deletedRecs + " errors deleted...");
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTaskErrors: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * @param taskExecutionRecord
	 */
	public int deleteTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		String strMethodName = "deleteTaskExecutionRecord";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTaskExecutionRecord: " +
				"taskExecutionRecord="+taskExecutionRecord);
		
		// Starts at 1 and is never changed, so a successful call always reports 1 and a failure
		// throws instead.
		int deletedRecs = 1;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				taskExecutionRecord = em.merge(taskExecutionRecord);
				em.remove(taskExecutionRecord);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, strMethodName, ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, strMethodName, e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTaskExecutionRecord: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	

	/**
	 * Find method - returns entry by id
	 * @param id
	 * @return
	 */
	public ApplicationLock findApplicationLockById(Long id) {
		String strMethodName = "findApplicationLockById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findApplicationLockById: " +
				"id="+id);
		
		ApplicationLock applicationLock = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Plain primary-key lookup that yields null when no lock has the id; the manager
				// closes before returning, so the lock comes back detached and later changes must
				// go through updateApplicationLock.
				applicationLock = em.find(ApplicationLock.class, id);
			} finally {
				em.close();
			}
			return applicationLock;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findApplicationLockById: " +
					"result="+applicationLock);
		}
	}
	
	/**
	 * @param id
	 * @return
	 */
	public TaskAudit findAuditById(Long id) {
		// Primary-key lookup returning null when no audit has the id; the result is detached once
		// the manager closes.
		String strMethodName = "findAuditById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findAuditById: " +
				"id="+id);
		
		TaskAudit audit = null;
		try {
			EntityManager em = getEntityManager();
			try {
				audit = em.find(TaskAudit.class, id);
			} finally {
				em.close();
			}
			return audit;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findAuditById: " +
					"result="+audit);
		}
	}
	
	/**
	 * Find batches by id
	 * @param id
	 * @return
	 */
	public Batches findBatchesById(Long id) {
		// Primary-key lookup returning null when no batch has the id; changes to the detached
		// result are written with updateBatches.
		String strMethodName = "findBatchesById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findBatchesById: " +
				"id="+id);
		
		Batches batches = null;
		try {
			EntityManager em = getEntityManager();
			try {
				batches = em.find(Batches.class, id);
			} finally {
				em.close();
			}
			return batches;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findBatchesById: " +
					"result="+batches);
		}
		
	}
	
	/**
	 * @param id
	 * @return
	 */
	public Server findServerById(Long id) {
		// Primary-key lookup returning null when no server has the id; changes to the detached
		// result are written with updateServer.
		String strMethodName = "findServerById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findServerById: " +
				"id="+id);
		
		Server server = null;
		try {
			EntityManager em = getEntityManager();
			try {
				server = em.find(Server.class, id);
			} finally {
				em.close();
			}
			return server;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findServerById: " +
					"result="+server);
		}
	}
	
	/* Return Task given id */
	/**
	 * @param id
	 * @return
	 */
	public Task findTaskById(Long id) {
		String strMethodName = "findTaskById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findTaskById: id="+id);
				
		Task task = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// The not-found and null-status cases only log a warning, and the caller still
				// receives null or the task as found. The null-status check looks at the state
				// before the refresh below.
				task = em.find(Task.class, id);
				if(task != null) {
					if (task.getStatus() == null) {
						TaskLogger.warning("EntitiesMediator", strMethodName, "Status is NULL for Task with id=" + id +"!!!");
					}
					// refresh reloads the row from the database over whatever find returned, even
					// when find was answered from a cache, so the task reflects the committed
					// state; shouldPauseTask relies on this to see status changes made by other
					// threads or servers.
					em.refresh(task);
				} else {
					TaskLogger.warning("EntitiesMediator", strMethodName, "Not found Task with id=" + id +"!!!");
				}
			} finally {
				em.close();
			}
			return task;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findTaskById: result="+task);
		}
	}
	
	/* find TaskExecutionRecord given id */
	/**
	 * @param id
	 * @return
	 */
	public TaskExecutionRecord findTaskExecutionRecordById(Long id) {
		// Primary-key lookup returning null when no execution record has the id; changes to the
		// detached result are written with updateTaskExecutionRecord.
		String strMethodName = "findTaskExecutionRecordById";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter findTaskExecutionRecordById: " +
				"id="+id);
		
		TaskExecutionRecord taskExecutionRecord = null;
		try {
			EntityManager em = getEntityManager();
			try {
				taskExecutionRecord = em.find(TaskExecutionRecord.class, id);
			} finally {
				em.close();
			}
			return taskExecutionRecord;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit findTaskExecutionRecordById: " +
					"result="+taskExecutionRecord);
		}
	}
	

	/**
	 * Runs the named query getAllApplicationLocks without paging; the entities in the list are
	 * detached once the manager closes.
	 */
	public List<ApplicationLock> getAllApplicationLocks() {
		String strMethodName = "getAllApplicationLocks";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter");
		
		List<ApplicationLock> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAllApplicationLocks");
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+results);
		}
	}
	
	/**********************
	 * Audit Methods
	 **********************/
	
	public List<TaskAudit> getAllAudits(int pageSize, int pageNumber) {
		String strMethodName = "getAllAudits";
		TaskLogger.finer("EntitiesMediator", strMethodName, "pageSize="+pageSize+", "+
				"pageNumber=" +pageNumber);
		
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				//pagenumber starts with zero
				Query query = em.createNamedQuery("getAudits");
				query.setMaxResults(pageSize);
				// The offset is pageNumber times pageSize: with pageSize 50, pageNumber 0 reads
				// rows 0 to 49 and pageNumber 2 reads rows 100 to 149. The product is computed in
				// int, so very large page numbers and sizes can overflow.
				query.setFirstResult((pageNumber )*pageSize);		
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+results);
		}
	
	}
	
	/**
	 * @return List of TaskAudit objects with the given originator
	 */
	public List<TaskAudit> getAllAuditsByOriginator(String originator, int pageSize, int pageNumber) {
		// Same named query and paging as getAuditByOriginator, with entry and exit logging around
		// it.
		String strMethodName = "getAllAuditsByOriginator";
		TaskLogger.finer("EntitiesMediator", strMethodName, "pageSize="+pageSize+", "+
				"pageNumber=" +pageNumber);
		
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAuditByOriginator");
				query.setParameter("originator", originator);	
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				results =  query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+results);
		}
	}
	
	/**
	 * Return all batches for task
	 * @param taskID
	 * @return
	 */
	public List<Batches> getAllBatchesByTaskID(Long taskID) {
		// Fetches every batch of the task by asking getBatchesByTaskID for page 0 with page size
		// Integer.MAX_VALUE; the offset 0 times MAX_VALUE stays 0, so there is no overflow.
		List <Batches> batches = getBatchesByTaskID(taskID,Integer.MAX_VALUE,0);
		return batches;
	}
	
	
	/* Return all errors given task ID */
	/**
	 * @param taskID
	 * @return
	 */
	public List<TaskError> getAllErrorsForTask(Long taskID) {
		// Same technique as getAllBatchesByTaskID: page 0 with page size Integer.MAX_VALUE returns
		// every error of the task in one list.
		List<TaskError> errors =  getErrorsForTask (taskID,Integer.MAX_VALUE,0);
		return errors;
	}
	
	/**
	 * Unlike most readers here, it has no logging and no catch, so a failure from the named query
	 * propagates directly after the manager is closed.
	 */
	public List<Server> getAllServers() {
		EntityManager em = getEntityManager();
		List<Server> results = null;
		try {
			Query query = em.createNamedQuery("getAllServers");
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskExecutionRecord> getAllTaskExecutionRecords(int pageSize, int pageNumber) {
		// Paged read of every execution record; the offset is pageNumber times pageSize, with page
		// numbers starting at zero.
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getAllTaskExecutionRecords");
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * returns all tasks
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Task> getAllTasks(int pageSize, int pageNumber) {
		String strMethodName = "getAllTasks";
		TaskLogger.finest("EntitiesMediator", strMethodName, "pageSize="+pageSize+", "+
				"pageNumber=" +pageNumber);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAllTasks");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result="+results);
		}
	}
	
	/**
	 * @param category
	 * @param objectID
	 * @return
	 */
	public List<ApplicationLock> getApplicationLockForCategoryAndObjectID(String category, Long objectID) {
		// shouldRegisterTimerMonitor and shouldRestart use this to find an existing lock row, and
		// both treat more than one result as an error, so a category and object id pair is
		// expected to identify at most one lock.
		EntityManager em = getEntityManager();
		List<ApplicationLock> results = null;
		try {
			Query query = em.createNamedQuery("getApplicationLockForCategoryAndObjectID");
			query.setParameter("category", category);
			query.setParameter("objectID", objectID);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * @param category
	 * @return
	 */
	public List<ApplicationLock> getApplicationLocksForCategory(String category) {
		// Returns every lock of one category, unpaged; the entities are detached once the manager
		// closes.
		EntityManager em = getEntityManager();
		List<ApplicationLock> results = null;
		try {
			Query query = em.createNamedQuery("getApplicationLocksForCategory");
			query.setParameter("category", category);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * Binds the originator and pages the named query getAuditByOriginator;
	 * getAllAuditsByOriginator runs the same query with logging added.
	 */
	public List<TaskAudit> getAuditByOriginator(String originator, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditByOriginator");
			query.setParameter("originator", originator);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
		}

	/**
	 * @param eventDate
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskAudit> getAuditsBefore(Timestamp eventDate, int pageSize, int pageNumber) {
		// The date comparison is defined by the named query getAuditsBefore; this method only
		// binds the timestamp and applies the page window.
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsBefore");
			query.setParameter("eventDate",eventDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * Binds the action value and pages the named query getAuditsByAction, with page numbers
	 * starting at zero.
	 */
	public List<TaskAudit> getAuditsByAction(String eventAction, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByAction");
			query.setParameter("eventAction", eventAction);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber)*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * @param eventAction
	 * @param startDate
	 * @param endDate
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskAudit> getAuditsByActionBetween(String eventAction, Timestamp startDate,
			Timestamp endDate, int pageSize, int pageNumber) {
		// Binds the action and both ends of the time range; how the ends are compared is defined
		// by the named query getAuditsByActionBetween.
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByActionBetween");
			query.setParameter("eventAction", eventAction);
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	/**
	 * @param originator
	 * @param startDate
	 * @param endDate
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskAudit> getAuditsByOriginatorBetween(String originator,
			Timestamp startDate, Timestamp endDate, int pageSize, int pageNumber) {
		// Binds the originator and both ends of the time range, then applies the same zero-based
		// paging as the other audit readers.
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByOriginatorBetween");
			query.setParameter("originator", originator);
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	/**
	 * @param taskID
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskAudit> getAuditsByTask(Long taskID, int pageSize, int pageNumber) {
		// Paged variant of getAllAuditsByTask; both run the named query getAuditsByTask.
		String strMethodName = "getAuditsByTask";
		TaskLogger.finest("EntitiesMediator", strMethodName, "taskID="+taskID+", "+"pageSize="+pageSize+", "+"pageNumber="+pageNumber);
		
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAuditsByTask");
				query.setParameter("taskID", taskID);
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				results = query.getResultList();
				
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getAuditsByTask: result=" + results);
		}
	}

	/**
	 * Same named query as getAuditsByTask but with no limit and no offset, so every audit of the
	 * task is returned at once.
	 */
	public List<TaskAudit> getAllAuditsByTask(Long taskID) {
		String strMethodName = "getAuditsByTask";
		TaskLogger.finest("EntitiesMediator", strMethodName, "taskID="+taskID);
		
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAuditsByTask");
				query.setParameter("taskID", taskID);
				results = query.getResultList();
				
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getAuditsByTask: result=" + results);
		}
	}
	
	/**
	 * @param eventType
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskAudit> getAuditsByType(String eventType, int pageSize, int pageNumber) {
		// Binds the event type and pages the named query getAuditsByType.
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByType");
			query.setParameter("eventType", eventType);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	

	/**********************
	 * Batch Methods
	 **********************/

	
	/**
	 * Query database batches by status
	 * @param taskID
	 * @param status
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Batches> getBatchesByStatus(Long taskID,
			Long status, int pageSize, int pageNumber) {
		// The paging is set before the parameters; JPA does not care about this order as long as
		// everything is set before getResultList runs.
		String strMethodName = "getBatchesByStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getBatchesByStatus: " +
				"taskID="+taskID+", status="+status+", "+"pageSize=" +pageSize+", "+"pageNumber=" +pageNumber);
		
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesByStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);		
				query.setParameter("taskID", taskID);
				query.setParameter("status", status);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getBatchesByStatus: result=" + results);
		}
	}
	
	/**
	 * Query database for batches that correspond to task
	 * @param taskID
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Batches> getBatchesByTaskID(Long taskID, int pageSize, int pageNumber) {
		// Paged batch read for one task; getAllBatchesByTaskID calls it with page size
		// Integer.MAX_VALUE to get every row.
		String strMethodName = "getBatchesByTaskID";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getBatchesByTaskID: " +
				"taskID="+taskID+", "+"pageSize=" +pageSize+", "+"pageNumber=" +pageNumber);
		
		
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesByTaskID");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);		
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getBatchesByTaskID: result=" + results);
		}
	}
	
	/**
	 * Returns every Batches row of the task, unpaged, through the named query getBatchesByTaskID;
	 * TaskError rows are read by getTaskErrorByTaskID.
	 */
	public List<Batches> getAllTaskErrorsByTaskID(Long taskID) {
		String strMethodName = "getAllTaskErrorsByTaskID";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getAllTaskErrorsByTaskID: " +
				"taskID="+taskID);
		
		
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesByTaskID");
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getAllTaskErrorsByTaskID: result=" + results);
		}
	}
	
	/**
	 * Query batches that do NOT have particular status
	 * @param taskID
	 * @param status
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Batches> getBatchesNotWithStatus(Long taskID,Long status, int pageSize, int pageNumber) {
		// The exclusion of the given status is defined by the named query getBatchesNotWithStatus;
		// this method binds the task id and status and applies zero-based paging.
		String strMethodName = "getBatchesNotWithStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, 
				"taskID="+taskID+", status="+status+", "+"pageSize=" +pageSize+", "+"pageNumber=" +pageNumber);
		
		
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesNotWithStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);		
				query.setParameter("taskID", taskID);
				query.setParameter("status", status);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
		
	}
	
	
	/**
	 * Returns a new EntityManager on every call, creating the instance's factory on the first one.
	 * The caller owns the returned manager and must close it, which each method in this class does
	 * in a finally block.
	 */
	private final EntityManager getEntityManager() {
		String strMethodName = "getEntityManager";
		TaskLogger.finest("EntitiesMediator", strMethodName, strMethodName);
		EntityManager em = null;
		try {
			
			// The factory lookup and the schema adjustment run only on this first path; once emf
			// is set, including through setEntityManagerFactory, later calls only create managers.
			if (emf == null) {
				
				String persistenceUnit = null;
				if (this.persistenceUnit != null) {
					persistenceUnit = this.persistenceUnit;
				}
				else {
					String persistenceUnitFromContext = null;
					// ContextParams.getShardInstance() supplies the unit name when none was given
					// to the constructor.
					ContextParams context = ContextParams.getShardInstance();
					persistenceUnitFromContext = context.getPersistenceUnit();
					persistenceUnit = persistenceUnitFromContext;
				}
				
				TaskLogger.fine("EntitiesMediator", strMethodName, "Persistence Unit: " + persistenceUnit);
				
				// The unit name NexusTask selects ResourcesLocator.getNexusEntityManagerFactory;
				// any other name, null included, goes to ResourcesLocator.getEntityManagerFactory.
				if(persistenceUnit != null  && persistenceUnit.equals("NexusTask"))  {
					emf = ResourcesLocator.getNexusEntityManagerFactory(persistenceUnit);
				}
				else {
				emf = ResourcesLocator.getEntityManagerFactory(persistenceUnit);
				}
				// A null factory from the locator becomes an immediate RuntimeException, and emf
				// stays null, so the next call attempts the lookup again.
				if (emf == null) {
					throw new RuntimeException("The EntityManagerFactory is null.  This must be passed in to the " +
					"constructor or set using the setEntityManagerFactory() method.");
				}
				em = emf.createEntityManager();
				// Schema qualification is applied here only, on the manager created together with
				// the factory, so it runs once per factory creation.
				setSchemaForWeblogic(em);
				return em;
			}
			else {
				em = emf.createEntityManager();
				return em;
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result="+em);	
		}
	}
	
	/**
	 * Decides whether the factory targets WebLogic under EclipseLink by reading the
	 * eclipselink.target-server property, and caches the answer in ContextParams with
	 * setIsEclipseLink; the property is only consulted while no answer is cached. When the answer
	 * is true, the default table of each task entity, and the session login, are given the schema
	 * name from ContextParams as table qualifier.
	 */
	private  void setSchemaForWeblogic(EntityManager em) {
		ContextParams context = ContextParams.getShardInstance();
		if (context.getIsEclipseLink() == null) {
			Map<String, Object> properties = emf.getProperties();
			Object eclipseLinkProp = properties.get("eclipselink.target-server");
			TaskLogger.fine("EntitiesMediator", "setSchemaForWeblogic", "Eclipse Link prop: " + eclipseLinkProp);
			// Only the exact value WebLogic turns the flag on; any other value, or a missing
			// property, sets it false and the method returns without touching the session.
			if (eclipseLinkProp != null && eclipseLinkProp.equals("WebLogic")) {
				context.setIsEclipseLink(true);
			}
			else {
				context.setIsEclipseLink(false);
			}
		}
		if (context.isEclipseLink()) {
			TaskLogger.fine("EntitiesMediator", "setSchemaForWeblogic", "Detected eclipse weblogic.");
		}
		else {
			return;
		}
		
		if(context.isEclipseLink()) { 	
			Object delegate = em.getDelegate();
			// The cast requires EclipseLink as the JPA provider, since the manager's delegate must
			// be a JpaEntityManager; any other delegate type gives a ClassCastException here.
			JpaEntityManager jm = (JpaEntityManager)delegate;
			Session session = jm.getActiveSession();
			
		   Session activeSession =  session.getActiveSession();
			// Each of the eight entity classes used by this mediator gets the schema; an entity
			// class added here needs a matching pair of lines or its table keeps no qualifier.
			ClassDescriptor cd = activeSession.getClassDescriptor(ApplicationLock.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(Batches.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(Server.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(Task.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(TaskAudit.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(TaskError.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(TaskExecutionRecord.class);
			setSchema(cd);
			cd = activeSession.getClassDescriptor(TaskQueue.class);
			setSchema(cd);
			String schema = context.getDatabaseSchemaName();
			// The login's table qualifier applies as the default to the session's tables; the
			// previous value is logged before it is replaced.
			if (session.getLogin() != null) {
				TaskLogger.fine("EntitiesMediator", "setSchemaForWeblogic",
						"Setting schema for entire session..previous schema: " + session.getLogin().getTableQualifier());
				session.getLogin().setTableQualifier(schema);
			}
		}
	}
	
	/**
	 * Sets the qualifier of a descriptor's default table to the schema name from ContextParams; a
	 * null descriptor or a null default table is skipped without any message.
	 */
	private void setSchema(ClassDescriptor cd) {
		ContextParams context = ContextParams.getShardInstance();
		if (cd != null) {
			DatabaseTable table = cd.getDefaultTable();
			if (table != null) {
				String schema = context.getDatabaseSchemaName();
				TaskLogger.fine("EntitiesMediator", "setSchema", "Setting schema for table " + schema + " " + table.getName());
				table.setTableQualifier(schema);
			}
		}
	}

	/**
	 * @param emf the emf to set
	 */
	public void setEntityManagerFactory(EntityManagerFactory emf) {
		// A factory set before the first database call is used as is, and getEntityManager then
		// skips both the persistence-unit lookup and setSchemaForWeblogic; setting it later
		// replaces the factory for all subsequent calls on this instance.
		this.emf = emf;
	}

	
	/**
	 * Query db to get all errors for the task given its ID.
	 * @param taskID
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskError> getErrorsForTask(Long taskID, int pageSize, int pageNumber) {
		String strMethodName = "getErrorsForTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "taskID="+taskID+", "+"pageSize="+pageSize+", "+"pageNumber="+pageNumber);
		
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Reads through the named query getTaskErrorByTaskID with zero-based paging;
				// getAllErrorsForTask passes page size Integer.MAX_VALUE to get everything.
				Query query = em.createNamedQuery("getTaskErrorByTaskID");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);		
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return  results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
		
	}
	
	/**
	 * crteate a new appilcation lock
	 * @return
	 */
	public ApplicationLock getNewApplicationLock() {
		
		// Returns an unsaved lock; nothing reaches the database until createApplicationLock, or a
		// persist inside shouldRegisterTimerMonitor or shouldRestart, stores it.
		ApplicationLock applicationLock = new ApplicationLock();
		return applicationLock;
	}
	
	/* Audit getters */
	/**
	 * Factory method to create entity object.
	 * @return
	 */
	public TaskAudit getNewAudit() {
		// Returns a new, unsaved audit for the caller to fill in and pass to createAudit.
		TaskAudit audit = new TaskAudit();
		return audit;
	}
	
	
	/**
	 * @return a new batch object
	 */
	public Batches getNewBatches() {
		
		// Used by addBatch; the instance stays unsaved until createBatches persists it.
		Batches batches = new Batches();
		return batches;
	}
	
	/**
	 * Return an empty object of Server type
	 * @return
	 */
	public Server getNewServer() {
		
		// Returns an unsaved server; createServer stores it.
		Server server = new Server();
		return server;
	}
	
	/* Task getters */
	/**
	 * Factory entity method
	 * @return 
	 */
	public Task getNewTask() {
		// Returns an unsaved task; manageTask persists it and updateTask writes later changes.
		Task task = new Task();
		return task;
	}
	
	/* TaskError getters */
	/**
	 * Return a new TaskError entity
	 * @return
	 */
	public TaskError getNewTaskError() {
		
		// Used by addError; the instance stays unsaved until createTaskError persists it.
		TaskError taskError = new TaskError();
		return taskError;
	}
	
	/* TaskExecutionRecord getters */
	/** 
	 * Return TaskExecutionRecord entity
	 * @return
	 */
	public TaskExecutionRecord getNewTaskExecutionRecord() {
		
		// Returns an unsaved execution record; createTaskExecutionRecord stores it.
		TaskExecutionRecord taskExecutionRecord = new TaskExecutionRecord();
		return taskExecutionRecord;
	}
	
	/**
	 * @param name
	 * @param port
	 * @return
	 */
	public List<Server> getServerByNamePort(String name, Long port) {
		// Returns a list rather than a single server, so callers decide how to handle no match or
		// several matches for one name and port.
		EntityManager em = getEntityManager();
		List<Server> results = null;
		try {
			Query query = em.createNamedQuery("getServerByNamePort");
			query.setParameter("name", name);
			query.setParameter("port", port);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * Return servers with certain status
	 * 
	 * @param status
	 * @return
	 */
	public List<Server> getServersByStatus(Long status) {
		String strMethodName = "getServersByStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getServersByStatus: " +
				"status="+status);
		
		List<Server> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getServersByStatus");
				query.setParameter("status", status);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} catch (Exception e){
			// Any failure, including a failure to obtain the manager, is logged as a warning and
			// turned into a null result, so callers must check for null as well as for an empty
			// list.
			TaskLogger.warning("EntitiesMediator", strMethodName, "Skip Exception"+ e);
			return null;
		}
		finally {
			// Arrays.toString over toArray logs each server through its own toString.
			if (results != null)
				TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getServersByStatus results=" + Arrays.toString(results.toArray()));
			else
				TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getServersByStatus results=" + results);
		}
	}
	

	/* Splits a status bit mask into single status flags, in a fixed priority order */
	private final long [] getStatusValues(long statusVal) {
		// The result always has eight slots. Each pass takes the first flag, in the order STARTED,
		// SCHEDULED, COMPLETED, FAILED, PAUSED, PAUSING, INIT, PENDING, whose bits are all
		// present, records it and clears those bits; once no flag is left, the previous slot is
		// copied. Example, with flags sharing no bits: FAILED combined with INIT yields FAILED,
		// INIT, then INIT six more times.
		long [] filters = new long[8];
		long nextVal =-1;
		for (int i=0; i<filters.length;i++) {
			nextVal=-1;
			if ((statusVal&Constants.TASK_STATUS_STARTED) == Constants.TASK_STATUS_STARTED ) {
				nextVal = Constants.TASK_STATUS_STARTED ;
			} else
				if ((statusVal&Constants.TASK_STATUS_SCHEDULED) == Constants.TASK_STATUS_SCHEDULED)  {
					nextVal = Constants.TASK_STATUS_SCHEDULED;
				} else
					if ((statusVal&Constants.TASK_STATUS_COMPLETED)  == Constants.TASK_STATUS_COMPLETED ) {
						nextVal = Constants.TASK_STATUS_COMPLETED  ;
					} else
						if((statusVal&Constants.TASK_STATUS_FAILED) == Constants.TASK_STATUS_FAILED) {
						nextVal = Constants.TASK_STATUS_FAILED ;
						} else
						   if ((statusVal&Constants.TASK_STATUS_PAUSED) ==Constants.TASK_STATUS_PAUSED) {
							   nextVal = Constants.TASK_STATUS_PAUSED;
						   } else
							   if ((statusVal&Constants.TASK_STATUS_PAUSING) == Constants.TASK_STATUS_PAUSING ) {
								   nextVal = Constants.TASK_STATUS_PAUSING ;
							   } else
								   if ( (statusVal&Constants.TASK_STATUS_INIT) == Constants.TASK_STATUS_INIT) {
									   nextVal = Constants.TASK_STATUS_INIT ;
								   } else
									   if ((statusVal&Constants.TASK_STATUS_PENDING) == Constants.TASK_STATUS_PENDING ) {
									   nextVal = Constants.TASK_STATUS_PENDING ;
								   } 
				
			if (nextVal !=-1) {
				filters[i] = nextVal;
				// XOR clears exactly the matched bits because the test above has just shown they
				// are all set, so the next pass cannot pick the same flag again.
				statusVal ^= nextVal;
			} else {
				// A mask containing none of the flags fails on the first pass with a
				// RuntimeException instead of returning a filter.
				if (i ==0) {
					throw new RuntimeException("Invalid vlaue");
				} else {
				   filters[i] = filters[i-1];
				}
			}
		}
		
		TaskLogger.fine("EntitiesMediator", "getStatusValues", "Status values=>" + Arrays.toString(filters));
		return filters;
	}
	
	/* return taskErrors entities by given taskID */
	/**
	 * @param taskID
	 * @return
	 */
	public List<TaskError> getTaskErrorByTaskID(Long taskID) {
		// Unpaged read of every error of a task through the named query getTaskErrorByTaskID.
		String strMethodName = "getTaskErrorByTaskID";
		TaskLogger.finer("EntitiesMediator", strMethodName, "taskID=" + taskID);
		List<TaskError> results = null;
		
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTaskErrorByTaskID");
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return  results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
		
	}
	
	/**
	 * @param startTime
	 * @param endTime
	 * @param taskID
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskError> getTaskErrorByTaskIDTime(Timestamp startTime,
			Timestamp endTime, Long taskID, int pageSize, int pageNumber) {
		String strMethodName = "getTaskErrorByTaskIDTime";
		TaskLogger.finer("EntitiesMediator", strMethodName, "startTime=" + startTime +
				", endTime="+endTime+", taskID=" + taskID);
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// The window bounds and their comparison are defined by the named query
				// getTaskErrorByTaskIDTime; this overload adds zero-based paging.
				Query query = em.createNamedQuery("getTaskErrorByTaskIDTime");
				query.setParameter("startTime",startTime);
				query.setParameter("endTime", endTime);
				query.setParameter("taskID", taskID);
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
		
	}
	
	/**
	 * Unpaged overload of the time-window read; it runs the same named query and returns every
	 * matching error.
	 */
	public List<TaskError> getTaskErrorByTaskIDTime(Timestamp startTime,
			Timestamp endTime, Long taskID) {
		String strMethodName = "getTaskErrorByTaskIDTime";
		TaskLogger.finer("EntitiesMediator", strMethodName, "startTime=" + startTime +
				", endTime="+endTime+", taskID=" + taskID);
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTaskErrorByTaskIDTime");
				query.setParameter("startTime",startTime);
				query.setParameter("endTime", endTime);
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
		
	}
	
	/* return TaskExecutionRecord entities by taskID */
	/**
	 * @param taskID
	 * @return
	 */
	public List<TaskExecutionRecord> getTaskExecutionRecordsByTaskID(Long taskID) {
		// Unpaged read of every execution record of a task; no logging and no catch, so failures
		// propagate after the manager closes.
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getTaskExecutionRecordsByTaskID");
			query.setParameter("taskID", taskID);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * @param taskID
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskExecutionRecord> getTaskExecutionRecordsByTaskID(Long taskID,
			int pageSize, int pageNumber) {
		// Paged variant of the same named query, with the offset at pageNumber times pageSize.
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getTaskExecutionRecordsByTaskID");
			query.setParameter("taskID", taskID);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	
	/**
	 * @param taskID
	 * @param status
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<TaskExecutionRecord> getTaskExecutionRecordsByTaskIDAndStatus(Long taskID, Long status, int pageSize, int pageNumber) {
		// Binds both the task id and the status, then applies zero-based paging.
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getTaskExecutionRecordsByTaskIDAndStatus");
			query.setParameter("taskID", taskID);
			query.setParameter("status", status);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber )*pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}
	 	
	/* return Task with its task info loaded */
	/**
	 * @param id
	 * @return
	 */
	public Task getTaskInfo(Long id) {
		String strMethodName = "getTaskInfo";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getTaskInfo: id="+id);
		
		Task task = null;
		try {
			EntityManager em = getEntityManager();	
			try {
				task = em.find(Task.class, id);
				// The getter is called while the manager is still open, which loads the task info
				// while the task is managed; its return value is not kept. The id must exist,
				// since the found task is dereferenced without a null check.
				task.getTaskInfo();
			}
			finally {
				em.close();
			}
		}  
		finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getTaskInfo: result="+task);
		}
		return task;	
	}
	
	/**
	 * @param handlerName
	 * @param parent
	 * @param status
	 * @param taskModes
	 * @param pageSize
	 * @param pageNumber
	 * @return List of tasks
	 */
	public List<Task> listTasksForAdmins(String handlerName, String parent, Long status, Long [] taskModes, Integer pageSize, Integer pageNumber) {
		String strMethodName = "getTasksByAdminHandlerParent";
		TaskLogger.finest("EntitiesMediator", strMethodName, "parent="+parent+", "+
				"handlerName=" +handlerName+ ", "+ "pageSize="+pageSize+", "+
				"pageNumber=" +pageNumber);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<Task> query = builder.createQuery(Task.class);
				Root<Task> task = query.from(Task.class);
				query.select(task);
				
				// Predicates collected here are passed together to where, which joins them with
				// AND; null or empty filters add nothing, and with no filters at all the query
				// returns every task, paged.
				List<Predicate> predicateList = new ArrayList<Predicate>();
				
				Predicate handlerNamePredicate = null;
				if(handlerName != null && !handlerName.isEmpty()) {
					// handlerName and parent match as case-insensitive substrings: both sides are
					// upper-cased and the input is wrapped in %. The characters % and _ in the
					// input keep their LIKE meaning, so a_c matches abc.
					handlerNamePredicate = builder.like(builder.upper(task.<String>get("handlerName")), "%" + handlerName.toUpperCase() +"%");
					predicateList.add(handlerNamePredicate);
				}
								
				Predicate parentPredicate = null;
				if(parent != null && !parent.isEmpty()) {
					parentPredicate = builder.like(builder.upper(task.<String> get("parent")), "%" + parent.toUpperCase() + "%");
					predicateList.add(parentPredicate);
				}
				
				Predicate statusPredicate = null;
				if(status != null) {
					statusPredicate = builder.equal(task.<Long> get("status"), status);
					predicateList.add(statusPredicate);
				}
				
				
				// The task modes form one OR group: with modes A and B a task qualifies when its
				// taskMode equals A or B, and that group is then ANDed with the other filters.
				if(taskModes != null  && taskModes.length > 0 ) {
					Predicate [] preds = new Predicate [taskModes.length];
					for(int i=0; i<taskModes.length; i++) {
					   	preds[i] = builder.equal(task.<Long>get("taskMode"), taskModes[i]);
					}
					predicateList.add(builder.or(preds));
				}
				if(predicateList.size() > 0)
				    query.where(predicateList.toArray(new Predicate[predicateList.size()]));

				TypedQuery<Task> finalQuery = em.createQuery(query);
				// pageSize and pageNumber are Integer objects unboxed here, so null values throw
				// NullPointerException; the offset is pageNumber times pageSize.
				finalQuery.setMaxResults(pageSize);
				finalQuery.setFirstResult((pageNumber )*pageSize);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
			return results;
		
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result=" + results);
		}
	}
	
	/**
	 * @param createdBy
	 * @param handlerName
	 * @param parent
	 * @param status
	 * @param taskModes
	 * @param pageSize
	 * @param pageNumber
	 * @return List of tasks
	 */
	public List<Task> listTasksForUsers(String createdBy, String handlerName, String parent, Long status, Long [] taskModes, Integer pageSize, Integer pageNumber) {
		String strMethodName = "getTasksByAdminHandlerParent";
		TaskLogger.finest("EntitiesMediator", strMethodName, "parent="+parent+", "+
				"handlerName=" +handlerName+ ", "+ "pageSize="+pageSize+", "+
				"pageNumber=" +pageNumber);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<Task> query = builder.createQuery(Task.class);
				Root<Task> task = query.from(Task.class);
				query.select(task);
				
				List<Predicate> predicateList = new ArrayList<Predicate>();
				
				Predicate createdByPredicate = null;
				if (createdBy != null && !createdBy.isEmpty()) {
					// createdBy adds one more case-insensitive substring filter, so a search for
					// ops also returns tasks created by devops; apart from this filter the query
					// is built as in listTasksForAdmins.
					createdByPredicate = builder.like(builder.upper(task.<String> get("createdBy")),	"%" + createdBy.toUpperCase() + "%");
					predicateList.add(createdByPredicate);
				}

				Predicate handlerNamePredicate = null;
				if(handlerName != null && !handlerName.isEmpty()) {
					handlerNamePredicate = builder.like(builder.upper(task.<String>get("handlerName")), "%" + handlerName.toUpperCase() +"%");
					predicateList.add(handlerNamePredicate);
				}
								
				Predicate parentPredicate = null;
				if(parent != null && !parent.isEmpty()) {
					parentPredicate = builder.like(builder.upper(task.<String>get("parent")), "%" + parent.toUpperCase() + "%");
					predicateList.add(parentPredicate);
				}
				
				Predicate statusPredicate = null;
				if(status != null) {
					statusPredicate = builder.equal(task.<Long>get("status"), status);
					predicateList.add(statusPredicate);
				}
				
				if (taskModes != null  && taskModes.length > 0 ) {
					Predicate [] preds = new Predicate [taskModes.length];
					for(int i=0; i<taskModes.length; i++) {
					   	preds[i] = builder.equal(task.<Long>get("taskMode"), taskModes[i]);
					}
					predicateList.add(builder.or(preds));
				}
				if(predicateList.size() > 0)
				    query.where(predicateList.toArray(new Predicate[predicateList.size()]));

				TypedQuery<Task> finalQuery = em.createQuery(query);
				finalQuery.setMaxResults(pageSize);
				finalQuery.setFirstResult((pageNumber )*pageSize);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
			return results;
		
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result=" + results);
		}
	}
	
	
	/**
	 * @return List of calendar/recurring Tasks that are active
	 */
	public List<Task> getAllActiveCalendarTasks() {
		String strMethodName = "getAllActiveCalendarTasks";
		TaskLogger.finest("EntitiesMediator", strMethodName, "Enter " + strMethodName);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<Task> query = builder.createQuery(Task.class);
				Root<Task> task = query.from(Task.class);
				query.select(task);
				
				List<Predicate> predicateList = new ArrayList<Predicate>();
				
				// taskMode is 4 or 1
				Predicate [] taskModePredicates = new Predicate [2];
			    taskModePredicates[0] = builder.equal(task.<Long> get("taskMode"), Constants.TASK_CALENDAR_ACTION);
				taskModePredicates[1] = builder.equal(task.<Long> get("taskMode"), Constants.TASK_INTERVAL_ACTION);
				predicateList.add(builder.or(taskModePredicates));
				
				// status is 256, or status is 32 with a timer handle other than 'done'
				Predicate [] preds = new Predicate [2];
				preds[0] = builder.equal(task.<Long> get("status"), Constants.TASK_STATUS_SCHEDULED);
				Predicate completedAndNotDonePredicate = null;
				// In SQL a null timerHandle is neither equal nor unequal to 'done', so completed
				// tasks without a timer handle are not returned.
				Predicate timerHandlerByPredicate = builder.notEqual(task.<String> get("timerHandle"), "done");
				Predicate completedStatusPredicate = builder.equal(task.<Long> get("status"), Constants.TASK_STATUS_COMPLETED);
				completedAndNotDonePredicate = builder.and(timerHandlerByPredicate, completedStatusPredicate);
				preds[1] = completedAndNotDonePredicate;
				predicateList.add(builder.or(preds));
				// The two OR groups are ANDed, so a task needs one of the two modes and one of the
				// two status conditions; no paging is applied.
				query.where(builder.and(predicateList.toArray(new Predicate[predicateList.size()])));
				TypedQuery<Task> finalQuery = em.createQuery(query);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
			return results;
		
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "Exit " + strMethodName + " result=" + results);
		}
	}

	/**
	 * Return all tasks that belong to a server
	 * @param serverID
	 * @return
	 */
	public List<Task> getTasksByServerID(Long serverID) {
		String strMethodName = "getTasksByServerID";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter getTasksByServerID: " +
				"serverID="+serverID);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTasksByServerID");
				query.setParameter("serverID", serverID);
				results = query.getResultList();
			} finally {
				em.close();
				}
			return results;
		} catch (Exception e){
			// Any failure is logged as a warning and turned into a null result, so callers must
			// check for null as well as for an empty list.
			TaskLogger.warning("EntitiesMediator", strMethodName, "Skip Exception"+ e);
			return null;
			}
		finally {
			if (results != null)
				TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getTasksByServerID results=" + Arrays.toString(results.toArray()));
			else
				TaskLogger.finer("EntitiesMediator", strMethodName, "Exit getTasksByServerID results=" + results);
		}
			}

		/**
	 * List tasks by serverId and status
	 * @param serverID
	 * @param status
	 * @return
	 */
	public List<Task> getTasksByServerIDStatus(Long serverID, Long status) {
		// Binds the server id and the status; no logging and no catch, so failures propagate after
		// the manager closes.
		EntityManager em = getEntityManager();
		List<Task> results = null;
		try {
			Query query = em.createNamedQuery("getTasksByServerIDStatus");
			query.setParameter("serverID", serverID);
			query.setParameter("status", status);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * @param status
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Task> getTasksWithStatus(Long status, int pageSize, int pageNumber) {
		String strMethodName = "getTasksWithStatus";
		TaskLogger.finer("EntitiesMediator", strMethodName, "status=" + status + ", "+
				"pageSize="+pageSize+", "+"pageNumber="+pageNumber);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Exact-status read with zero-based paging; the delete-by-status methods call it
				// with page size Integer.MAX_VALUE.
				Query query = em.createNamedQuery("getTasksWithStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				query.setParameter("status", status);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+results);
		}
	}	
	
	/**
	 * @param creator
	 * @param status
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public List<Task> getTasksWithStatusAndCreator(String creator, Long status, int pageSize, int pageNumber) {
		String strMethodName = "getTasksWithStatusAndCreator";
		TaskLogger.finer("EntitiesMediator", strMethodName, "creator="+creator+", "+
				"status="+status+", "+"pageSize="+pageSize+", "+"pageNumber="+pageNumber);
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Both the status and the creator are bound, and a task must match both to be
				// returned.
				Query query = em.createNamedQuery("getTasksWithStatusAndCreator");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber )*pageSize);
				query.setParameter("status", status);
				query.setParameter("createdBy", creator);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result="+results);
		}
	}	
	
	
	/**
	 * Persist task to db
	 * @param task
	 */
	public void manageTask(Task task) {
		String strMethodName = "manageTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter manageTask: " +
				"task="+task);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// Persists a new task in its own transaction; a task that already exists is
				// written with updateTask, which merges.
				em.persist(task);
				em.getTransaction().commit();
			} catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit manageTask");
		}

	}
	
	/* Status methods */
	/**
	 * Checks the db to see if this task should pause.
	 * @param taskID
	 * @return
	 */
	public boolean shouldPauseTask(Long taskID) {
		String strMethodName = "shouldPauseTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "taskID="+taskID);
				
		boolean retval = false;
		try {
			Task refreshedTask = null;
			try {
				refreshedTask = findTaskById(taskID);
				// A task that can no longer be found makes the method answer true, the same answer
				// as a pausing task.
				if (refreshedTask == null) {
					TaskLogger.warning("EntitiesMediator", strMethodName, 
							"Hummmm what is going on here?? findTaskById(taskID=" + taskID +
							") null??");
					return true;
				}
				TaskLogger.fine("EntitiesMediator", strMethodName, "refreshedTask=" + 
						refreshedTask.toString());
				
				// The answer is true when the refreshed status equals TASK_STATUS_PAUSING or
				// TASK_STATUS_PAUSED; a null status throws inside this inner try and the method
				// answers false.
				try {
					retval =
							(refreshedTask.getStatus().longValue() == Constants.TASK_STATUS_PAUSING)
									|| (refreshedTask.getStatus().longValue() == Constants.TASK_STATUS_PAUSED);
				} catch (Exception ex) {
					TaskLogger.warning("EntitiesMediator", strMethodName, "Unexpected", ex);
					return false;
				}
			} catch (Exception e) {
				// Failures from findTaskById itself are logged and rethrown wrapped, unlike the
				// status check above, which answers false.
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
				throw new RuntimeException(e);
			}
			return retval;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + retval);
		}
	}
	
	/**
	 * Claims the single Timer lock, the application lock with category Timer and object id 1, and
	 * answers true only to the caller that changed it: the lock is created with status 1 when none
	 * exists, or an existing one is moved from 0 to 1. A lock already at another status, an
	 * OptimisticLockException, or any other failure whose rollback succeeds answers false.
	 */
	public boolean shouldRegisterTimerMonitor() {
		String strMethodName = "registerTimer";
		TaskLogger.finest("EntitiesMediator", strMethodName, "Enter");
		
		boolean retval = false;
		try {

			EntityManager em = getEntityManager();
			try {
				try {

					// The lock list is read through a separate manager, so the lock changed below
					// is detached and merge copies its state into this manager's transaction.
					List<ApplicationLock> appLocks = getApplicationLockForCategoryAndObjectID(
							"Timer", new Long(1L));
					
					ApplicationLock appLock = null;
					// When no lock exists yet, this caller creates it already held, with lock
					// status 1.
					if (appLocks == null || appLocks.size() == 0) {
						em.getTransaction().begin();
						appLock = this.getNewApplicationLock();
						appLock.setCategory("Timer");
						appLock.setObjectID(new Long(1L));
						appLock.setLockStatus(new Long(1));
						em.persist(appLock);
						em.getTransaction().commit();
						retval = true;
						return retval;
					}

					// A duplicate lock row raises RuntimeException, which the generic catch below
					// logs and rolls back, so the method answers false instead of propagating it.
					if (appLocks.size() > 1) {
						throw new RuntimeException("Internal error");
					}

					appLock = appLocks.get(0);
					// Status 0 marks the lock as free; setting 1 and committing claims it. A null
					// lock status throws here and also ends in false.
					if (appLock.getLockStatus().longValue() == 0L) {
						em.getTransaction().begin();
						appLock.setLockStatus(new Long(1));
						appLock = em.merge(appLock);
						em.getTransaction().commit();
						retval = true;
						return retval;
					} else {
						retval = false;
						return retval;
					}
				} catch (OptimisticLockException ex) {
					// An OptimisticLockException reports that the lock was changed concurrently,
					// so the caller answers false after rolling back.
					TaskLogger.severe("EntitiesMediator", strMethodName, "Expected", ex);
					try {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
						retval = false;
						return retval;
					} catch (Exception e) {
						TaskLogger.severe("EntitiesMediator", strMethodName, "Expected", e);
						throw new RuntimeException(e);
					}
				} catch (Exception ex) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
					try {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
					} catch (Exception e) {
						TaskLogger.severe("EntitiesMediator", "shouldRestart", "Unexpected", e);
						throw new RuntimeException(e);
					}
				}

				// Reached only after the generic catch has handled a failure, and the answer is
				// then false.
				retval = false;
				return retval;

			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "shouldRestart", "result=" + retval);
		}

	}
	
	/**
	 * @param task
	 * @return
	 */
	public boolean shouldRestart(Task task) {
		// Works like shouldRegisterTimerMonitor but per task: the lock has category Task and the
		// task's id, and claiming it also sets the task's status to TASK_STATUS_PENDING in the
		// same transaction, so the lock and the status change commit or roll back together.
		String strMethodName = "shouldRestart";
		TaskLogger.finest("EntitiesMediator", strMethodName, "task=" + task);
		
		boolean retval = false;
		try {

			EntityManager em = getEntityManager();
			try {
				try {

					// A null task makes task.getId() throw inside this try, and the generic catch
					// turns that into a false answer.
					List<ApplicationLock> appLocks = getApplicationLockForCategoryAndObjectID(
							"Task", task.getId());
					
					ApplicationLock appLock = null;
					if (appLocks == null || appLocks.size() == 0) {
						em.getTransaction().begin();
						appLock = this.getNewApplicationLock();
						appLock.setCategory("Task");
						appLock.setObjectID(task.getId());
						appLock.setLockStatus(new Long(1));
						em.persist(appLock);
						// setStatus changes the caller's Task object itself; after a rollback that
						// object still holds PENDING although the database does not.
						task.setStatus(Constants.TASK_STATUS_PENDING);
						task = em.merge(task);
						em.getTransaction().commit();
						retval = true;
						return retval;
					}

					if (appLocks.size() > 1) {
						throw new RuntimeException("Internal error");
					}

					appLock = appLocks.get(0);
					if (appLock.getLockStatus().longValue() == 0L) {
						em.getTransaction().begin();
						appLock.setLockStatus(new Long(1));
						appLock = em.merge(appLock);
						task.setStatus(Constants.TASK_STATUS_PENDING);
						task = em.merge(task);
						em.getTransaction().commit();
						retval = true;
						return retval;
					} else {
						retval = false;
						return retval;
					}
				} catch (OptimisticLockException ex) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Expected", ex);
					try {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
						retval = false;
						return retval;
					} catch (Exception e) {
						TaskLogger.severe("EntitiesMediator", strMethodName, "Expected", e);
						throw new RuntimeException(e);
					}
				} catch (Exception ex) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
					try {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
					} catch (Exception e) {
						TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
						throw new RuntimeException(e);
					}
				}

				retval = false;
				return retval;

			}  finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result=" + retval);
		}
	}
	
	/**
	 * Update application lock - commit to db.
	 * @param applicationLock
	 * @return
	 * @throws Exception
	 */
	public String updateApplicationLock(ApplicationLock applicationLock) throws Exception {
		// Merges the lock's state into the database in one transaction and returns an empty string
		// on success; failures rethrow the original exception unwrapped.
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			applicationLock = em.merge(applicationLock);
			em.getTransaction().commit();
		} catch (Exception ex) {
			try {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
			} catch (Exception e) {
				ex.printStackTrace();
				throw e;
			}
			throw ex;
		} finally {
			em.close();
		}
		return "";	
	}

	
	/**
	 * @param audit
	 */
	public void updateAudit(TaskAudit audit) {
		String strMethodName = "updateAudit";
		TaskLogger.finer("EntitiesMediator", strMethodName, "audit="+audit);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// merge copies the detached audit's state onto a managed instance; the argument
				// itself stays detached and is not the object that was committed.
				audit = em.merge(audit);
				em.getTransaction().commit();
			}
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					ex.printStackTrace();
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
					throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, strMethodName);
		}
	}

	/**
	 * Update Batches - commit to db
	 * @param batches
	 */
	public void updateBatches(Batches batches) {
		String strMethodName = "updateBatches";
		TaskLogger.finer("EntitiesMediator", strMethodName, "batches="+batches);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// merge writes the detached batch's state; the caller's object stays detached
				// after commit.
				batches = em.merge(batches);
				em.getTransaction().commit();
			} catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, strMethodName);
		}
	}
	
	/**
	 * Update server in db
	 * @param server
	 */
	public void updateServer(Server server) {
		// No TaskLogger calls here; failures are wrapped in RuntimeException after rollback.
		EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				server = em.merge(server);
				em.getTransaction().commit();
			} catch (Exception ex) {
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					ex.printStackTrace();
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);
			} finally {
				em.close();
		}
	}
	
	
	/**
	 * Merges and commits the task in one attempt: retry starts at 1 and a PersistenceException
	 * lowers it to 0, so the loop does not run again. After that failure it rolls back, pauses and
	 * throws a RuntimeException wrapping the PersistenceException; any other exception is rethrown
	 * wrapped at once, without the pause.
	 */
	public void updateTask ( Task task )   {
		
		String strMethodName = "updateTask";
		Throwable tr = null;
		int retry = 1;
		
		// task must not be null, since its id is read for logging before anything else.
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter updating Task=>" + task.getId() + "...");
	
		while (retry > 0 )  {
			try {
			EntityManager em  = getEntityManager();
	        try {
	     
	    		em.getTransaction().begin();
	    		task = em.merge(task);
	    		// flush runs the update statements before commit, so a constraint or version
	    		// conflict surfaces inside this try as a PersistenceException.
	    		em.flush();
	    		em.getTransaction().commit();
	    		TaskLogger.finer("EntitiesMediator", strMethodName, "Updated/commited task " + task.toString());
	    		return;
	    	
			} 
			catch ( PersistenceException e)
			{
				tr = e;
				TaskLogger.warning("EntitiesMediator", strMethodName, "Unexpected", e);
				
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception ex) {
					TaskLogger.warning("EntitiesMediator", strMethodName, "Unexpected", ex);
				}
				try	{
					// The pause is random between 300 and 720 ms: nextInt(421) yields 0 to 420,
					// and 300 is added.
					SecureRandom rand = new SecureRandom();
					long randomNumber = rand.nextInt(421) + 300;
					Thread.sleep(randomNumber);
				} catch (InterruptedException e1)	{
					
				}
				// With retry starting at 1 this decrement ends the loop; a larger initial value
				// would allow that many attempts, each separated by a random pause.
				retry--;
			}		
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				} catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} 
			finally {
			
					// The manager is closed on every path, including the return after a successful
					// commit.
					em.close();
				
		   }   
			}finally {
				TaskLogger.finer("EntitiesMediator", strMethodName, strMethodName);
			}
		}
		
		if (tr == null)
			{
			   tr = new RuntimeException ("What is going on?");
			   TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", tr);
		    }

		    // The caller always receives an exception at this point; after a PersistenceException,
		    // tr holds it and it becomes the cause.
		    throw new RuntimeException (tr);
}
	/**
	 * @param taskExecutionRecord
	 */
	public void updateTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			// merge writes the detached record's state; failures are logged, rolled back and
			// rethrown wrapped.
			taskExecutionRecord = em.merge(taskExecutionRecord);
			em.getTransaction().commit();
		} catch (Exception ex) {
			TaskLogger.severe("EntitiesMediator", "updateTaskExecutionRecord", "deleteTaskExecutionRecord", ex);
			try {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
			} catch (Exception e) {
				TaskLogger.severe("EntitiesMediator", "updateTaskExecutionRecord", "deleteTaskExecutionRecord", e);
				throw new RuntimeException(e);
			}
			throw new RuntimeException(ex);	
		} finally {
			em.close();
		}	
	}
	
	/**
	 * @param taskID
	 * @return
	 */
	public List<TaskQueue> getTaskQueueEntriesForTask(Long taskID) {
		String strMethodName = "getTaskQueueEntriesForTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "taskID="+taskID);
		
		List<TaskQueue> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Unpaged read of every queue entry of one task through the named query
				// getTaskQueueEntriesForTask.
				Query query = em.createNamedQuery("getTaskQueueEntriesForTask");
				query.setParameter("taskID", taskID);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return  results;
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "result=" + results);
		}
	
	}
	
	/**
	 * Returns all task queue entries
	 * @return
	 */
	public List<TaskQueue> getAllTaskQueueEntries() {
		String strMethodName = "getAllTaskQueueEntries";
		TaskLogger.finest("EntitiesMediator", strMethodName, "Enter");
		
		List<TaskQueue> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAllTaskQueueEntries");
				results = query.getResultList();
			} finally {
				em.close();
			}
			return  results;
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result=" + results);
		}
	}
	
	/**
	 * @param execTime
	 * @return
	 */
	public List<TaskQueue> getTaskQueueEntriesLessThan(Timestamp execTime) {
		String strMethodName = "getTaskQueueEntriesLessThan";
		TaskLogger.finest("EntitiesMediator", strMethodName, "execTime="+execTime);
		
		List<TaskQueue> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				// Which entries fall before execTime is defined by the named query
				// getTaskQueueEntriesLessThan; this method binds the timestamp and returns the
				// whole, unpaged list.
				Query query = em.createNamedQuery("getTaskQueueEntriesLessThan");
				query.setParameter("execTime", execTime);
				results = query.getResultList();
			} finally {
				em.close();
			}
			return  results;
		} finally {
			TaskLogger.finest("EntitiesMediator", strMethodName, "result=" + results);
		}
	}
	
	/**
	 * Builds a criteria query over all TaskQueue rows only to count them with count(); when the
	 * count is zero or less it logs that there is nothing to migrate, and in every case it returns
	 * without reading or writing any rows.
	 */
	public void migrate() {
		String strMethodName = "migrate";
		TaskLogger.finest("EntitiesMediator", strMethodName, "enter");
		
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<TaskQueue> criteria = builder.createQuery(TaskQueue.class);
				Root<TaskQueue> task = criteria.from(TaskQueue.class);
				criteria.select(task);
				
				// The Long returned by count is unboxed in the comparison below; a count query
				// yields exactly one value when it has no grouping.
				Long count = count(em, criteria);
				if (count <=0) {
					TaskLogger.info("EntitiesMediator", strMethodName, "Nothing to migrate from TaskQueue.");
				}
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "getTasksByAdminHandlerParent", "result=" + results);
		}
	}
	
	/**
	 * @param queueEntryID
	 */
	public void deleteTaskQueue (Long queueEntryID) {
		String strMethodName = "deleteTaskQueue";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTaskQueue: " +
				"queueEntryID="+queueEntryID);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// find returns a managed entry or null; the entry is removed in the same
				// transaction that found it, and failures are printed, logged, rolled back and
				// rethrown wrapped.
				TaskQueue taskQueue = em.find(TaskQueue.class, queueEntryID);
				taskQueue = em.merge(taskQueue);
				em.remove(taskQueue);
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					ex.printStackTrace();
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
					throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTaskQueue: deleteTaskQueue");
		}
	}
	
	
	/**
	 * @param taskID
	 * @return count of entries deleted
	 */
	public int deleteTaskQueueEntriesForTask(Long taskID) {
		String strMethodName = "deleteTaskQueueEntriesForTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter deleteTaskQueueEntriesForTask: " +
				"taskID="+taskID);
		
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				Query query = null;
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task queue entries for task " + taskID + "...");
				// Bulk-deletes all queue entries of the task and returns the database's row count;
				// deleteTask leaves these rows in place, so this is the way to clear them.
				query = em.createQuery("DELETE FROM TaskQueue q where q.taskID=:tid" );
				query.setParameter("tid", new Long(taskID));
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", strMethodName, "Deleting task queue entries for " + taskID + ": " + deletedRecs + " entries deleted.");
				em.getTransaction().commit();
			}
			
			catch (Exception ex) {
				TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", ex);
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					TaskLogger.severe("EntitiesMediator", strMethodName, "Unexpected", e);
					throw new RuntimeException(e);
				}
				throw new RuntimeException(ex);	
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit deleteTaskQueueEntriesForTask: result="+deletedRecs);
		}
		
		return deletedRecs;
	}
	
	/**
	 * Persists the task as a new record, together with copies of its audits, batches,
	 * errors, queue entries and execution records, all in one transaction.
	 * @param task
	 */
	public void migrateTask(Task task, List<TaskAudit> audits, List<Batches> batches,
			List<TaskError> taskErrors,
			List<TaskQueue> taskQueues,
			List<TaskExecutionRecord> taskExecutionRecords)
			throws Exception {

		String strMethodName = "migrateTask";
		TaskLogger.finer("EntitiesMediator", strMethodName, "Enter migrateTask: " +
				"task="+task);
		
		try {
			EntityManager em = getEntityManager();
			try {
				em.getTransaction().begin();
				// The id is cleared before persist, so the key of the new row has to come from the
				// entity's id generation.
				task.setId(null);
				em.persist(task);
				
				// The new id is read right after persist and unboxed to long, so it must already
				// be assigned at persist time; a null id throws NullPointerException here and the
				// whole migration is rolled back.
				long taskId = task.getId();
				
				// A null list is skipped, and an empty list adds nothing.
				if (audits != null) {
					for (TaskAudit audit : audits) {
						// Each child is copied into a fresh instance through clone, pointed at the
						// new task id and given a null id, so the copies are inserted as new rows
						// under the new task.
						TaskAudit newAudit = new TaskAudit();
						newAudit.clone(audit);
						newAudit.setTaskID(taskId);
						newAudit.setId(null);
						em.persist(newAudit);
					}
				}
				
				if (batches != null) {
					for (Batches batch : batches) {
						Batches newBatch = new Batches();
						newBatch.clone(batch);
						newBatch.setTaskID(taskId);
						newBatch.setId(null);
						em.persist(newBatch);
					}
				}
				
				if (taskErrors != null) {
					for (TaskError taskError : taskErrors) {
						TaskError newError = new TaskError();
						newError.clone(taskError);
						newError.setTaskID(taskId);
						newError.setId(null);
						em.persist(newError);
					}
				}
				
				if (taskQueues != null) {
					for (TaskQueue taskQueue : taskQueues) {
						TaskQueue newQueue = new TaskQueue();
						newQueue.clone(taskQueue);
						newQueue.setTaskID(taskId);
						newQueue.setId(null);
						em.persist(newQueue);
					}
				}
				
				if (taskExecutionRecords != null) {
					for (TaskExecutionRecord executionRecord : taskExecutionRecords) {
						TaskExecutionRecord newER = new TaskExecutionRecord();
						newER.clone(executionRecord);
						newER.setTaskID(taskId);
						newER.setId(null);
						em.persist(newER);
					}
				}
				
				// One commit covers the task and all copies, so a failure in any persist or in the
				// commit rolls back the whole migration.
				em.getTransaction().commit();
			}
			catch (Exception ex) {
				try {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
				}
				catch (Exception e) {
					// When the rollback fails too, the rollback exception is thrown and the
					// original one only reaches standard error.
					ex.printStackTrace();
					throw e;
				}
				throw ex;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", strMethodName, "Exit migrateTask");
		}
	}
	
	/**
	 * Obtain count rows of a criteria query - return Long values.
	 * 
	 * @param em
	 * @param criteria
	 * @return
	 */
	public static Long count(EntityManager em, CriteriaQuery<?> criteria) {
        // Derives a count query from an existing criteria query: it counts the first root and
        // copies the where restriction, the having restriction, the group list and the distinct
        // flag. The criteria must have at least one root, since the first one is taken from the
        // root iterator without a check.
        CriteriaBuilder builder = em.getCriteriaBuilder();
        CriteriaQuery<Long> countCriteria = builder.createQuery(Long.class);
        // The root is cast to a raw Expression so that builder.count accepts it whatever the
        // root's entity type.
        countCriteria.select(builder.count((Expression)criteria.getRoots().iterator().next()));

        // Count by DISTINCT or GROUPBY/HAVING clauses.
        Predicate groupRestriction = criteria.getGroupRestriction();
        Predicate fromRestriction = criteria.getRestriction();
        if (groupRestriction != null) {
        	countCriteria.having(groupRestriction);
        }
        if (fromRestriction != null) {
        	countCriteria.where(fromRestriction);
        }
        // With a group list the database returns one count per group, and getSingleResult then
        // expects exactly one group.
        countCriteria.groupBy(criteria.getGroupList());
        countCriteria.distinct(criteria.isDistinct());
        return em.createQuery(countCriteria).getSingleResult();
	}
}

/*
 * Stores, looks up, pages through and deletes task-scheduling records through JPA: tasks, their
 * batches, errors, audits and execution records, plus servers and application locks. Each method
 * opens its own EntityManager from the shared factory and closes it before returning, so every
 * call has a fresh persistence context and every entity it returns is detached. Changes to a
 * returned entity must come back through an update method, which merges it. No method begins or
 * commits a transaction, so writes depend on the calling bean's transaction, and the EJB context
 * is used only to mark that transaction for rollback. shouldRestart and shouldRegisterTimerMonitor
 * treat ApplicationLock rows as claim markers: a caller gets true only when it creates the lock
 * row or moves its status from 0 to 1.
 */
package com.ibm.ecm.task.entities.controller;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.ApplicationLock;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Holds no entity state of its own. The factory and the EJB context are its only fields, so one
 * instance can serve many calls, each on a separate EntityManager.
 */
public class EntitiesMediatorWithContainerManagedTransaction {

	/**
	 * Source of every EntityManager. It is set by the constructor and can be replaced through
	 * setEntityManagerFactory, after which later calls use the new factory.
	 */
	private EntityManagerFactory emf;

	/**
	 * Used only for setRollbackOnly: in shouldRegisterTimerMonitor, in shouldRestart and in
	 * updateTask when a non-persistence exception occurs. Nothing else is read from it.
	 */
	EJBContext context;

	/**
	 * Stores both collaborators without checking them. A null factory shows up only on the first
	 * data call, as a NullPointerException from getEntityManager.
	 */
	public EntitiesMediatorWithContainerManagedTransaction(EntityManagerFactory emf, EJBContext context) {
		this.emf = emf;
		this.context = context;
		TaskLogger.finer("EntitiesMediator", "Constructor", "Instantiating new instance");
	}

	/**
	 * Fills a new Batches entity from the arguments and persists it through createBatches, which
	 * opens and closes its own EntityManager. No status is set here, so the row keeps the entity's
	 * initial status value.
	 */
	public void addBatch(String creator, Long taskID, Long sequenceId, byte[] batchData) {
		// batchData is concatenated with the array's default toString, so the log shows its type
		// and identity hash, not the bytes.
		TaskLogger.finer("EntitiesMediator", "addBatch",
				"Enter addBatch: creator=" + creator + ", taskID=" + taskID + ", sequenceId=" + sequenceId + ", batchData=" + batchData);
		try {
			TaskLogger.finer("EntitiesMediator", "addBatch", "adding a new batch to task " + taskID + "...");
			Batches batch = getNewBatches();
			batch.setBatchData(batchData);
			batch.setSequenceId(sequenceId);
			batch.setTaskID(taskID);
			batch.setCreatedBy(creator);
			createBatches(batch);
		} finally {
			TaskLogger.finer("EntitiesMediator", "addBatch", "Exit addBatch");
		}

	}

	/**
	 * Builds a TaskError stamped with the local clock time, not a database time, and persists it
	 * through createTaskError.
	 */
	public void addError(Long taskID, Long errorCode, String errorMessage) {
		TaskLogger.finer("EntitiesMediator", "addError",
				"Enter addError: taskID=" + taskID + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage);
		try {
			TaskLogger.finer("EntitiesMediator", "addError", "adding a new task error to task " + taskID + "" + errorMessage);
			TaskError taskError = getNewTaskError();
			taskError.setErrorCode(errorCode);
			// errorMessage must not be null, because its length is read before anything is stored.
			// A message of Constants.MAX_ERROR_MESSAGE_LENGTH plus 15 characters keeps exactly its
			// first MAX_ERROR_MESSAGE_LENGTH characters. A message at or under the limit is stored
			// unchanged.
			if (errorMessage.length() > Constants.MAX_ERROR_MESSAGE_LENGTH) {
				errorMessage = errorMessage.substring(0, Constants.MAX_ERROR_MESSAGE_LENGTH);
			}
			taskError.setErrorMessage(errorMessage);
			taskError.setCreateTime(new Timestamp(System.currentTimeMillis()));
			taskError.setTaskID(taskID);
			createTaskError(taskError);
		} finally {
			TaskLogger.finer("EntitiesMediator", "addError", "Exit addError");
		}

	}

	/**
	 * Persists the lock and always returns an empty string. The return value carries no status, so
	 * a failure shows up only as an exception from persist.
	 */
	public String createApplicationLock(ApplicationLock applicationLock) throws Exception {
		EntityManager em = getEntityManager();
		try {
			em.persist(applicationLock);
		} finally {
			em.close();
		}
		return "";
	}

	/**
	 * The inner finally closes the EntityManager first. The outer finally then logs the exit, even
	 * when persist throws.
	 */
	public void createAudit(TaskAudit audit) {
		TaskLogger.finer("EntitiesMediator", "createAudit", "Enter createAudit: audit=" + audit);
		try {
			EntityManager em = getEntityManager();
			try {
				em.persist(audit);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "createAudit", "Exit createAudit");
		}
	}

	/**
	 * persist makes the caller's own object managed, not a copy, but only until close. After this
	 * method returns, the object is detached again.
	 */
	public void createBatches(Batches batches) {
		TaskLogger.finer("EntitiesMediator", "createBatches", "Enter createBatches: batches=" + batches);
		EntityManager em = getEntityManager();
		try {
			em.persist(batches);
		} finally {
			em.close();
			TaskLogger.finer("EntitiesMediator", "createBatches", "Exit createBatches");
		}
	}

	/**
	 * Persists the server with no logging. Like every create method here, it relies on the
	 * caller's transaction to write the row.
	 */
	public void createServer(Server server) {
		EntityManager em = getEntityManager();
		try {
			em.persist(server);
		} finally {
			em.close();
		}
	}

	/**
	 * Called by addError after truncation. A TaskError passed in directly is stored as given,
	 * without any length check.
	 */
	public void createTaskError(TaskError taskError) {
		TaskLogger.finer("EntitiesMediator", "createTaskError", "Enter createTaskError: taskError=" + taskError);
		try {
			EntityManager em = getEntityManager();
			try {
				em.persist(taskError);

			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "createTaskError", "Exit createTaskError");
		}
	}

	/**
	 * Persists the execution record with no logging. The caller's object is detached again once
	 * the EntityManager closes.
	 */
	public void createTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		EntityManager em = getEntityManager();
		try {
			em.persist(taskExecutionRecord);
		} finally {
			em.close();
		}
	}

	/**
	 * A bulk JPQL delete of every Audit row, with no filter. Bulk statements bypass the
	 * persistence context and entity lifecycle callbacks. The result is the row count reported by
	 * executeUpdate.
	 */
	public int deleteAllAudits() {
		TaskLogger.finer("EntitiesMediator", "deleteAllAudits", "deleteAllAudits");
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM Audit a");
				deletedRecs = query.executeUpdate();
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllAudits", "result=" + deletedRecs);
		}
	}

	/**
	 * Deletes audits whose originator equals the argument exactly. A null originator makes the =
	 * comparison unknown in SQL, so it deletes nothing.
	 */
	public int deleteAllAuditsByOriginator(String originator) {
		TaskLogger.finer("EntitiesMediator", "deleteAllAuditsByOriginator", "Enter deleteAllAuditsByOriginator: creator=" + originator);
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createQuery("DELETE FROM Audit b where b.originator = :originator");
				query.setParameter("originator", originator);
				deletedRecs = query.executeUpdate();
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllAuditsByOriginator", "Exit deleteAllAuditsByOriginator: result=" + deletedRecs);
		}
	}

	/**
	 * Removes every batch of one task in a single statement and leaves the Task row in place.
	 * Returns the number of batch rows removed, or 0 when the task has none.
	 */
	public int deleteAllBatches(Long taskID) {
		TaskLogger.finer("EntitiesMediator", "deleteAllBatches", "Enter deleteAllBatches: taskID=" + taskID);
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid");
				query.setParameter("tid", taskID);
				deletedRecs = query.executeUpdate();
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllBatches", "Exit deleteAllBatches: result=" + deletedRecs);
		}
	}

	/**
	 * Like deleteAllBatches, but batches of the task whose status differs from the given one are
	 * kept. Both conditions must hold for a row to go.
	 */
	public int deleteAllBatchesWithStatus(Long taskID, Long status) {
		TaskLogger.finer("EntitiesMediator", "deleteAllBatchesWithStatus", "Enter deleteAllBatchesWithStatus: taskID=" + taskID + ", status=" + status);
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid AND  b.status = :status");
				query.setParameter("tid", taskID);
				query.setParameter("status", status);
				deletedRecs = query.executeUpdate();
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllBatchesWithStatus", "Exit deleteAllBatchesWithStatus: result=" + deletedRecs);
		}
	}

	/**
	 * Runs bulk deletes in this order: batches, then errors (each only when its flag is set), then
	 * every execution record, then every task, so rows keyed by task go before the tasks.
	 * deletedRecs is overwritten by each statement, so the result counts Task rows alone.
	 */
	public int deleteAllTasks(boolean deleteBatchesToo, boolean deleteErrorsToo) {
		TaskLogger.finer("EntitiesMediator", "deleteAllTasks", "Enter deleteAllTasks");
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				if (deleteBatchesToo) {
					query = em.createQuery("DELETE FROM Batches b");
					deletedRecs = query.executeUpdate();
					TaskLogger.fine("EntitiesMediator", "deleteAllTasks", "ALL batches deleted (" + deletedRecs + ")!!");
				}
				if (deleteErrorsToo) {
					query = em.createQuery("DELETE FROM TaskError b");
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", "deleteAllTasks", "ALL task errors deleted (" + deletedRecs + ")!!");
				}
				// Unlike deleteTask, this removes execution records even when deleteErrorsToo is
				// false.
				query = em.createQuery("DELETE FROM TaskExecutionRecord b");
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", "deleteAllTasks", "Deleting task execution records : " + deletedRecs + " deleted...");
				query = em.createQuery("DELETE FROM Task t");
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", "deleteAllTasks", "ALL tasks deleted (" + deletedRecs + ")!!");
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllTasks", "Exit deleteAllTasks: result=" + deletedRecs);
		}
	}

	/**
	 * Only tasks whose creator equals the given name exactly are deleted; a null creator selects
	 * no task. The result is the number of tasks visited, not a count of rows confirmed.
	 */
	public int deleteAllTasksCreatedBy(String creator, boolean deleteBatchesToo, boolean deleteErrorsToo) {
		TaskLogger.finer("EntitiesMediator", "deleteAllTasksCreatedBy",
				"Enter deleteAllTasksCreatedBy: creator=" + creator + ", deleteBatchesToo=" + deleteBatchesToo + ", deleteErrorsToo=" + deleteErrorsToo);
		int deletedRecs = 0;
		try {
			// Every matching task is loaded into one list before the first delete runs.
			List<Task> listOfTasks = null;
			EntityManager em = getEntityManager();
			try {
				TypedQuery<Task> query = em.createQuery("SELECT t FROM Task t WHERE t.createdBy = :createdBy", Task.class);
				query.setParameter("createdBy", creator);
				listOfTasks = query.getResultList();
			} finally {
				em.close();
			}
			// Each task is removed through deleteTask, which opens its own EntityManager. A
			// failure part way stops the loop and propagates, and no count is returned.
			Iterator<Task> iter = listOfTasks.iterator();
			while (iter.hasNext()) {
				Task task = iter.next();
				this.deleteTask(task.getId(), deleteBatchesToo, deleteErrorsToo);
				// The count goes up once deleteTask returns, whatever row count it reported. A
				// task already removed by another caller still adds one.
				deletedRecs++;
			}
			return deletedRecs;
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllTasksCreatedBy", "Exit deleteAllTasksCreatedBy: result=" + deletedRecs);
		}
	}

	/**
	 * Loads every task with this creator and status as one page (Integer.MAX_VALUE rows from
	 * offset 0), then deletes each through deleteTask. The result is the number of tasks loaded
	 * and visited.
	 */
	public int deleteAllTasksCreatedByWithStatus(String creator, Long status, boolean deleteBatchesToo, boolean deleteErrorsToo) {
		TaskLogger.finer("EntitiesMediator", "deleteAllTasksCreatedByWithStatus",
				"Enter deleteAllTasksCreatedByWithStatus: creator=" + creator + ", status=" + status + ", deleteBatchesToo=" + deleteBatchesToo
						+ ", deleteErrorsToo=" + deleteErrorsToo);
		int deleted = 0;
		try {
			List<Task> tasks = getTasksWithStatusAndCreator(creator, status, Integer.MAX_VALUE, 0);
			Iterator<Task> iter = tasks.iterator();
			while (iter.hasNext()) {
				Task t = iter.next();
				deleteTask(t.getId(), deleteBatchesToo, deleteErrorsToo);
				deleted++;
			}
			return deleted;
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllTasksCreatedByWithStatus", "Exit deleteAllTasksCreatedByWithStatus: result=" + deleted);
		}
	}

	/**
	 * Same loop as deleteAllTasksCreatedByWithStatus, with no creator filter. Every task whose
	 * status matches is loaded before the first delete.
	 */
	public int deleteAllTasksWithStatus(Long status, boolean deleteBatchesToo, boolean deleteErrorsToo) {
		TaskLogger.finer("EntitiesMediator", "deleteAllTasksWithStatus",
				"Enter deleteAllTasksWithStatus: status=" + status + ", deleteBatchesToo=" + deleteBatchesToo + ", deleteErrorsToo=" + deleteErrorsToo);
		int deleted = 0;
		try {
			List<Task> tasks = getTasksWithStatus(status, Integer.MAX_VALUE, 0);
			Iterator<Task> iter = tasks.iterator();
			while (iter.hasNext()) {
				Task t = iter.next();
				deleteTask(t.getId(), deleteBatchesToo, deleteErrorsToo);
				deleted++;
			}
			return deleted;
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllTasksWithStatus", "Exit deleteAllTasksWithStatus: result=" + deleted);
		}
	}

	/**
	 * remove accepts only a managed entity, so the detached lock is first merged and the managed
	 * copy is removed. The result is fixed at 1 before anything runs and is returned whenever
	 * remove does not throw.
	 */
	public int deleteApplicationLock(ApplicationLock applicationLock) {
		TaskLogger.finer("EntitiesMediator", "deleteApplicationLock", "Enter deleteAllTasksWithStatus: applicationLock=" + applicationLock);
		int deleted = 1;
		try {
			EntityManager em = getEntityManager();
			try {
				applicationLock = em.merge(applicationLock);
				em.remove(applicationLock);
				return deleted;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteApplicationLock", "Exit deleteAllTasksWithStatus: result=" + deleted);
		}
	}

	/**
	 * Loads the audit by id on this EntityManager, then merges and removes it. result becomes 1
	 * only after remove returns, so an exception leaves the exit log at 0.
	 */
	public int deleteAudit(Long auditID) {
		TaskLogger.finer("EntitiesMediator", "deleteAudit", "Enter deleteAudit: errorID=" + auditID);
		int result = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				TaskAudit audit = em.find(TaskAudit.class, auditID);
				audit = em.merge(audit);
				em.remove(audit);
				result = 1;
				return result;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAudit", "Exit deleteAudit: result=" + result);
		}
	}

	/**
	 * A bulk delete of the Audit rows whose taskID equals the argument. The Task itself and its
	 * other rows are untouched, and a null taskID matches nothing.
	 */
	public int deleteAuditsByTask(Long taskID) {
		TaskLogger.finer("EntitiesMediator", "deleteAllAudits", "deleteAllAudits");
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM Audit a where a.taskID = :taskID");
				query.setParameter("taskID", taskID);
				deletedRecs = query.executeUpdate();
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteAllAudits", "result=" + deletedRecs);
		}
	}

	/**
	 * batchId must not be null, because it is unboxed to build the parameter. Returns the rows
	 * removed, which is 0 when no batch has this id.
	 */
	public int deleteBatch(Long batchId) {
		TaskLogger.finer("EntitiesMediator", "deleteBatch", "Enter deleteBatch");
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM Batches b where b.id=:bid");
				query.setParameter("bid", new Long(batchId.longValue()));
				deletedRecs = query.executeUpdate();

			} finally {
				em.close();
			}
			return deletedRecs;
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteBatch", "Exit deleteBatch: result=" + deletedRecs);
		}
	}

	/**
	 * flush sends the delete to the database before the method returns, so a constraint error
	 * surfaces here and not at commit. None of the other remove-based methods here flush.
	 */
	public int deleteServer(Server server) throws Exception {
		TaskLogger.finer("EntitiesMediator", "deleteServer", "Enter deleteBatch");
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				server = em.merge(server);
				em.remove(server);
				em.flush();
				deletedRecs = 1;
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteServer", "Exit deleteBatch: result=" + deletedRecs);
		}
	}

	/**
	 * Runs up to four bulk deletes on one EntityManager: batches when deleteBatches is set, errors
	 * and execution records when deleteErrors is set, then the task. taskID must not be null,
	 * since each parameter unboxes it. The result counts Task rows only, so 0 means no task had
	 * this id. Example: deleteTask(id, false, true) keeps the batches and removes the errors, the
	 * execution records and the task.
	 */
	public int deleteTask(Long taskID, boolean deleteBatches, boolean deleteErrors) {
		TaskLogger.finer("EntitiesMediator", "deleteTask",
				"Enter deleteTask: taskID=" + taskID + ", deleteBatches=" + deleteBatches + ", deleteErrors=" + deleteErrors);
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				TaskLogger.finer("EntitiesMediator", "deleteTask", "Deleting task " + taskID + "...");
				if (deleteBatches) {
					query = em.createQuery("DELETE FROM Batches b where b.taskID=:tid");
					query.setParameter("tid", new Long(taskID.longValue()));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", "deleteTask", "Deleting task " + taskID + ": " + deletedRecs + " batches deleted...");
				}
				if (deleteErrors) {
					query = em.createQuery("DELETE FROM TaskError b where b.taskID=:tid");
					query.setParameter("tid", new Long(taskID.longValue()));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", "deleteTask", "Deleting task errors for task " + taskID + ": " + deletedRecs + " errors deleted...");
					// Execution records depend on the deleteErrors flag here; they have no flag of
					// their own.
					query = em.createQuery("DELETE FROM TaskExecutionRecord b where b.taskID=:tid");
					query.setParameter("tid", new Long(taskID.longValue()));
					deletedRecs = query.executeUpdate();
					TaskLogger.finer("EntitiesMediator", "deleteTask", "Deleting task execution records for task " + taskID + ": " + deletedRecs + " errors deleted...");
				}
				query = em.createQuery("DELETE FROM Task t where t.id=:tid");
				query.setParameter("tid", new Long(taskID.longValue()));
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", "deleteTask", "Deleting task " + taskID + ": " + deletedRecs + " task deleted...");
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteTask", "Exit deleteTask: result=" + deletedRecs);
		}
	}

	/**
	 * Same find, merge and remove sequence as deleteAudit. result is set to 1 only after remove
	 * returns.
	 */
	public int deleteTaskError(Long errorID) {
		TaskLogger.finer("EntitiesMediator", "deleteTaskError", "Enter deleteTaskError: errorID=" + errorID);
		int result = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				TaskError taskError = em.find(TaskError.class, errorID);
				taskError = em.merge(taskError);
				em.remove(taskError);
				result = 1;
				return result;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteTaskError", "Exit deleteTaskError: result=" + result);
		}
	}

	/**
	 * Removes a task's errors and then its execution records. The first count is overwritten, so
	 * the result is the number of execution records removed. Example: 3 errors and 2 records give
	 * 2.
	 */
	public int deleteTaskErrors(Long taskID) {
		TaskLogger.finer("EntitiesMediator", "deleteTaskErrors", "Enter deleteTaskErrors: taskID=" + taskID);
		int deletedRecs = 0;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = null;
				query = em.createQuery("DELETE FROM TaskError b where b.taskID=:tid");
				query.setParameter("tid", taskID);
				deletedRecs = query.executeUpdate();

				query = em.createQuery("DELETE FROM TaskExecutionRecord b where b.taskID=:tid");
				query.setParameter("tid", taskID);
				deletedRecs = query.executeUpdate();
				TaskLogger.finer("EntitiesMediator", "deleteTaskErrors",
						"Deleting task execution records for task " + taskID + ": " + deletedRecs + " errors deleted...");

				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteTaskErrors", "Exit deleteTaskErrors: result=" + deletedRecs);
		}
	}

	/**
	 * Merges to get a managed copy and removes it. As in deleteApplicationLock, the result is
	 * preset to 1 and returned whenever remove does not throw.
	 */
	public int deleteTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		TaskLogger.finer("EntitiesMediator", "deleteTaskExecutionRecord", "Enter deleteTaskExecutionRecord: taskExecutionRecord=" + taskExecutionRecord);
		int deletedRecs = 1;
		try {
			EntityManager em = getEntityManager();
			try {
				taskExecutionRecord = em.merge(taskExecutionRecord);
				em.remove(taskExecutionRecord);
				return deletedRecs;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "deleteTaskExecutionRecord", "Exit deleteTaskExecutionRecord: result=" + deletedRecs);
		}
	}

	/**
	 * find returns null when no row has this id. A lock that is found comes back detached once the
	 * EntityManager closes.
	 */
	public ApplicationLock findApplicationLockById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findApplicationLockById", "Enter findApplicationLockById: id=" + id);
		ApplicationLock applicationLock = null;
		try {
			EntityManager em = getEntityManager();
			try {
				applicationLock = em.find(ApplicationLock.class, id);
			} finally {
				em.close();
			}
			return applicationLock;
		} finally {
			TaskLogger.finer("EntitiesMediator", "findApplicationLockById", "Exit findApplicationLockById: result=" + applicationLock);
		}
	}

	/**
	 * Returns null for an unknown id. The audit is detached on return.
	 */
	public TaskAudit findAuditById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findAuditById", "Enter findAuditById: id=" + id);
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
			TaskLogger.finer("EntitiesMediator", "findAuditById", "Exit findAuditById: result=" + audit);
		}
	}

	/**
	 * Returns the batch row by id, or null. Its batchData is whatever find loaded before close.
	 */
	public Batches findBatchesById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findBatchesById", "Enter findBatchesById: id=" + id);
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
			TaskLogger.finer("EntitiesMediator", "findBatchesById", "Exit findBatchesById: result=" + batches);
		}
	}

	/**
	 * Returns the server by id, or null, detached.
	 */
	public Server findServerById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findServerById", "Enter findServerById: id=" + id);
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
			TaskLogger.finer("EntitiesMediator", "findServerById", "Exit findServerById: result=" + server);
		}
	}

	/**
	 * refresh re-reads the task's state from the database, overriding whatever find returned from
	 * a cache, so the status that shouldPauseTask checks is current. A missing task is logged and
	 * null is returned. A null status is only logged, not corrected.
	 */
	public Task findTaskById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findTaskById", "Enter findTaskById: id=" + id);
		Task task = null;
		try {
			EntityManager em = getEntityManager();
			try {
				task = em.find(Task.class, id);
				if (task != null) {
					if (task.getStatus() == null) {
						TaskLogger.warning("EntitiesMediator", "findTaskById", "Status is NULL for Task with id=" + id + "!!!");
					}
					em.refresh(task);
				} else {
					TaskLogger.warning("EntitiesMediator", "findTaskById", "Not found Task with id=" + id + "!!!");

				}
			} finally {
				em.close();
			}
			return task;
		} finally {
			TaskLogger.finer("EntitiesMediator", "findTaskById", "Exit findTaskById: result=" + task);
		}
	}

	/**
	 * Returns the execution record by id, or null, detached.
	 */
	public TaskExecutionRecord findTaskExecutionRecordById(Long id) {
		TaskLogger.finer("EntitiesMediator", "findTaskExecutionRecordById", "Enter findTaskExecutionRecordById: id=" + id);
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
			TaskLogger.finer("EntitiesMediator", "findTaskExecutionRecordById", "Exit findTaskExecutionRecordById: result=" + taskExecutionRecord);
		}
	}

	/**
	 * Runs the named query getAllApplicationLocks with no paging, so every lock is loaded at once.
	 */
	public List<ApplicationLock> getAllApplicationLocks() {
		TaskLogger.finer("EntitiesMediator", "getAllApplicationLocks", "Enter");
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
			TaskLogger.finer("EntitiesMediator", "getAllApplicationLocks", "result=" + results);
		}
	}

	/**
	 * pageNumber counts from 0: setFirstResult skips pageNumber * pageSize rows, so pageSize 50
	 * with pageNumber 2 returns rows 101 to 150 of the query's result order. The product is int
	 * arithmetic. setFirstResult and setMaxResults reject negative values with
	 * IllegalArgumentException.
	 */
	public List<TaskAudit> getAllAudits(int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getAllAudits", "pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAudits");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getAllAudits", "result=" + results);
		}
	}

	/**
	 * Uses the same named query and paging as getAuditByOriginator and differs only by its
	 * logging.
	 */
	public List<TaskAudit> getAllAuditsByOriginator(String originator, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getAllAuditsByOriginator", "pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAuditByOriginator");
				query.setParameter("originator", originator);
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getAllAuditsByOriginator", "result=" + results);
		}
	}

	/**
	 * Fetches every batch of the task as one page: Integer.MAX_VALUE rows from offset 0. Here 0 *
	 * Integer.MAX_VALUE keeps the offset at 0 without overflow.
	 */
	public List<Batches> getAllBatchesByTaskID(Long taskID) {
		return getBatchesByTaskID(taskID, Integer.MAX_VALUE, 0);
	}

	/**
	 * Fetches every error of the task as one page from offset 0, through getErrorsForTask.
	 */
	public List<TaskError> getAllErrorsForTask(Long taskID) {
		return getErrorsForTask(taskID, Integer.MAX_VALUE, 0);
	}

	/**
	 * Unpaged and unlogged. Every server row is loaded.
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
	 * Pages through every execution record, with the offset computed as in getAllAudits.
	 */
	public List<TaskExecutionRecord> getAllTaskExecutionRecords(int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getAllTaskExecutionRecords");
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Pages through all tasks with the named query getAllTasks, logging at finest level on entry
	 * and exit.
	 */
	public List<Task> getAllTasks(int pageSize, int pageNumber) {
		TaskLogger.finest("EntitiesMediator", "getAllTasks", "pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAllTasks");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "getAllTasks", "result=" + results);
		}
	}

	/**
	 * Returns every lock that matches both category and object id. shouldRestart and
	 * shouldRegisterTimerMonitor accept at most one element and treat more as an error.
	 */
	public List<ApplicationLock> getApplicationLockForCategoryAndObjectID(String category, Long objectID) {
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
	 * Returns all locks of one category, unpaged.
	 */
	public List<ApplicationLock> getApplicationLocksForCategory(String category) {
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
	 * Same query and parameters as getAllAuditsByOriginator, without logging.
	 */
	public List<TaskAudit> getAuditByOriginator(String originator, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditByOriginator");
			query.setParameter("originator", originator);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Binds eventDate to the named query getAuditsBefore and applies the shared page arithmetic.
	 */
	public List<TaskAudit> getAuditsBefore(Timestamp eventDate, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsBefore");
			query.setParameter("eventDate", eventDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Filters audits by the eventAction parameter, paged with the zero-based page number.
	 */
	public List<TaskAudit> getAuditsByAction(String eventAction, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByAction");
			query.setParameter("eventAction", eventAction);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Binds eventAction together with the start and end timestamps, then pages the result.
	 */
	public List<TaskAudit> getAuditsByActionBetween(String eventAction, Timestamp startDate, Timestamp endDate, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByActionBetween");
			query.setParameter("eventAction", eventAction);
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Binds the originator and the two timestamps, then pages the result.
	 */
	public List<TaskAudit> getAuditsByOriginatorBetween(String originator, Timestamp startDate, Timestamp endDate, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByOriginatorBetween");
			query.setParameter("originator", originator);
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Pages the audits of one task. The entry log is at finest level and the exit log at finer.
	 */
	public List<TaskAudit> getAuditsByTask(Long taskID, int pageSize, int pageNumber) {
		TaskLogger.finest("EntitiesMediator", "getAuditsByTask",
				"taskID=" + taskID + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<TaskAudit> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getAuditsByTask");
				query.setParameter("taskID", taskID);
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getAuditsByTask",
					"Exit getAuditsByTask: result=" + results);
		}
	}

	/**
	 * Filters audits by the eventType parameter, paged.
	 */
	public List<TaskAudit> getAuditsByType(String eventType, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskAudit> results = null;
		try {
			Query query = em.createNamedQuery("getAuditsByType");
			query.setParameter("eventType", eventType);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * The paging calls come before the parameter bindings. Order does not matter, since both only
	 * configure the query before getResultList runs it.
	 */
	public List<Batches> getBatchesByStatus(Long taskID, Long status, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getBatchesByStatus", "Enter getBatchesByStatus: taskID=" + taskID + ", status=" + status + ", pageSize=" + pageSize
				+ ", pageNumber=" + pageNumber);
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesByStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("taskID", taskID);
				query.setParameter("status", status);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getBatchesByStatus", "Exit getBatchesByStatus: result=" + results);
		}
	}

	/**
	 * Pages one task's batches. getAllBatchesByTaskID calls this with page 0 and
	 * Integer.MAX_VALUE.
	 */
	public List<Batches> getBatchesByTaskID(Long taskID, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getBatchesByTaskID", "Enter getBatchesByTaskID: taskID=" + taskID + ", pageSize=" + pageSize + ", pageNumber="
				+ pageNumber);
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesByTaskID");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("taskID", taskID);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getBatchesByTaskID", "Exit getBatchesByTaskID: result=" + results);
		}
	}

	/**
	 * Pages the task's batches whose status differs from the one given.
	 */
	public List<Batches> getBatchesNotWithStatus(Long taskID, Long status, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getBatchesNotWithStatus",
				"taskID=" + taskID + ", status=" + status + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<Batches> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getBatchesNotWithStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("taskID", taskID);
				query.setParameter("status", status);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getBatchesNotWithStatus", "result=" + results);
		}
	}

	/**
	 * Creates a new application-managed EntityManager on every call. The caller owns it and must
	 * close it, and each method here does so in a finally block.
	 */
	private final EntityManager getEntityManager() {
		return emf.createEntityManager();
	}

	/**
	 * A call that already holds an EntityManager keeps using it. Only calls made after this one
	 * use the new factory.
	 */
	public void setEntityManagerFactory(EntityManagerFactory emf) {
		this.emf = emf;
	}

	/**
	 * Same named query as getTaskErrorByTaskID, but limited to one page.
	 */
	public List<TaskError> getErrorsForTask(Long taskID, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getErrorsForTask", "taskID=" + taskID + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTaskErrorByTaskID");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("taskID", taskID);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getErrorsForTask", "result=" + results);
		}
	}

	/**
	 * The getNew methods only construct empty entities. Nothing is stored until the matching
	 * create method is called.
	 */
	public ApplicationLock getNewApplicationLock() {
		ApplicationLock applicationLock = new ApplicationLock();
		return applicationLock;
	}

	/**
	 * Returns an unsaved TaskAudit; createAudit persists it.
	 */
	public TaskAudit getNewAudit() {
		TaskAudit audit = new TaskAudit();
		return audit;
	}

	/**
	 * Used by addBatch before the fields are filled in.
	 */
	public Batches getNewBatches() {
		Batches batches = new Batches();
		return batches;
	}

	/**
	 * Returns an unsaved Server; createServer persists it.
	 */
	public Server getNewServer() {
		Server server = new Server();
		return server;
	}

	/**
	 * Returns an unsaved Task; manageTask persists it.
	 */
	public Task getNewTask() {
		Task task = new Task();
		return task;
	}

	/**
	 * Used by addError before truncation and stamping.
	 */
	public TaskError getNewTaskError() {
		TaskError taskError = new TaskError();
		return taskError;
	}

	/**
	 * Returns an unsaved TaskExecutionRecord for createTaskExecutionRecord.
	 */
	public TaskExecutionRecord getNewTaskExecutionRecord() {
		TaskExecutionRecord taskExecutionRecord = new TaskExecutionRecord();
		return taskExecutionRecord;
	}

	/**
	 * Returns a list, so servers stored with the same name and port come back together instead of
	 * causing an error.
	 */
	public List<Server> getServerByNamePort(String name, Long port) {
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
	 * Any exception, including one thrown while opening the EntityManager, is logged as a warning
	 * and becomes a null result. Callers must check for null as well as for an empty list. The
	 * finally block prints every server through Arrays.toString only when results was set.
	 */
	public List<Server> getServersByStatus(Long status) {
		TaskLogger.finer("EntitiesMediator", "getServersByStatus", "Enter getServersByStatus: status=" + status);
		List<Server> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getServersByStatus");
				query.setParameter("status", status);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} catch (Exception e) {
			TaskLogger.warning("EntitiesMediator", "getServersByStatus", "Skip Exception" + e);
			return null;
		} finally {
			if (results != null) {
				TaskLogger.finer("EntitiesMediator", "getServersByStatus", "Exit getServersByStatus results=" + Arrays.toString(results.toArray()));
			} else {
				TaskLogger.finer("EntitiesMediator", "getServersByStatus", "Exit getServersByStatus results=" + results);
			}
		}
	}

	/**
	 * Splits a combined status mask into exactly eight status values, tested in the fixed order
	 * STARTED, SCHEDULED, COMPLETED, FAILED, PAUSED, PAUSING, INIT, PENDING. Each value found is
	 * XORed out of the mask so it is not picked again. When the constants are distinct bits, a
	 * mask of FAILED | INIT gives [FAILED, INIT, INIT, INIT, INIT, INIT, INIT, INIT].
	 */
	private final long[] getStatusValues(long statusVal) {
		long[] filters = new long[8];
		for (int i = 0; i < filters.length; i++) {
			long nextVal = -1;
			if ((statusVal & Constants.TASK_STATUS_STARTED) == Constants.TASK_STATUS_STARTED)
				nextVal = Constants.TASK_STATUS_STARTED;
			else if ((statusVal & Constants.TASK_STATUS_SCHEDULED) == Constants.TASK_STATUS_SCHEDULED)
				nextVal = Constants.TASK_STATUS_SCHEDULED;
			else if ((statusVal & Constants.TASK_STATUS_COMPLETED) == Constants.TASK_STATUS_COMPLETED)
				nextVal = Constants.TASK_STATUS_COMPLETED;
			else if ((statusVal & Constants.TASK_STATUS_FAILED) == Constants.TASK_STATUS_FAILED)
				nextVal = Constants.TASK_STATUS_FAILED;
			else if ((statusVal & Constants.TASK_STATUS_PAUSED) == Constants.TASK_STATUS_PAUSED)
				nextVal = Constants.TASK_STATUS_PAUSED;
			else if ((statusVal & Constants.TASK_STATUS_PAUSING) == Constants.TASK_STATUS_PAUSING)
				nextVal = Constants.TASK_STATUS_PAUSING;
			else if ((statusVal & Constants.TASK_STATUS_INIT) == Constants.TASK_STATUS_INIT)
				nextVal = Constants.TASK_STATUS_INIT;
			else if ((statusVal & Constants.TASK_STATUS_PENDING) == Constants.TASK_STATUS_PENDING) {
				nextVal = Constants.TASK_STATUS_PENDING;
			}
			// A found value fills this slot. When nothing is left, the slot copies the previous
			// one, so the last value found pads the rest of the array.
			if (nextVal != -1) {
				filters[i] = nextVal;
				statusVal = statusVal ^ nextVal;
			} else {
				// Only slot 0 can throw, because it has no earlier value to copy. A mask that
				// contains none of the eight values fails on the first pass.
				if (i == 0) {
					throw new RuntimeException("Invalid vlaue");
				}
				filters[i] = filters[i - 1];
			}
		}
		TaskLogger.fine("EntitiesMediator", "getStatusValues", "Status values=>" + Arrays.toString(filters));
		return filters;
	}

	/**
	 * Returns every error of the task in one list, with no paging applied.
	 */
	public List<TaskError> getTaskErrorByTaskID(Long taskID) {
		TaskLogger.finer("EntitiesMediator", "getTaskErrorByTaskID", "taskID=" + taskID);
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTaskErrorByTaskID");
				query.setParameter("taskID", taskID);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getTaskErrorByTaskID", "result=" + results);
		}
	}

	/**
	 * Binds the start time, end time and task id, then pages the result. The entry log omits the
	 * paging arguments.
	 */
	public List<TaskError> getTaskErrorByTaskIDTime(Timestamp startTime, Timestamp endTime, Long taskID, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getTaskErrorByTaskIDTime", "startTime=" + startTime + ", endTime=" + endTime + ", taskID=" + taskID);
		List<TaskError> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTaskErrorByTaskIDTime");
				query.setParameter("startTime", startTime);
				query.setParameter("endTime", endTime);
				query.setParameter("taskID", taskID);
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getTaskErrorByTaskIDTime", "result=" + results);
		}
	}

	/**
	 * Pages the execution records of one task, without logging.
	 */
	public List<TaskExecutionRecord> getTaskExecutionRecordsByTaskID(Long taskID, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getTaskExecutionRecordsByTaskID");
			query.setParameter("taskID", taskID);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Filters a task's execution records by status, paged.
	 */
	public List<TaskExecutionRecord> getTaskExecutionRecordsByTaskIDAndStatus(Long taskID, Long status, int pageSize, int pageNumber) {
		EntityManager em = getEntityManager();
		List<TaskExecutionRecord> results = null;
		try {
			Query query = em.createNamedQuery("getTaskExecutionRecordsByTaskIDAndStatus");
			query.setParameter("taskID", taskID);
			query.setParameter("status", status);
			query.setMaxResults(pageSize);
			query.setFirstResult((pageNumber) * pageSize);
			results = query.getResultList();
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * If no task has this id, find returns null and the getTaskInfo call throws
	 * NullPointerException, so this method never returns null. The task info is read while the
	 * EntityManager is still open, and the value is discarded. The task returned afterwards is
	 * detached.
	 */
	public Task getTaskInfo(Long id) {
		TaskLogger.finer("EntitiesMediator", "getTaskInfo", "Enter getTaskInfo: id=" + id);
		Task task = null;
		try {
			EntityManager em = getEntityManager();
			try {
				task = em.find(Task.class, id);
				task.getTaskInfo();

			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getTaskInfo", "Exit getTaskInfo: result=" + task);
		}
		return task;
	}

	/**
	 * Builds a Criteria query from optional filters combined with AND. handlerName and parent
	 * match as case-insensitive substrings, status must be equal, and taskModes form one OR group.
	 * With no filters, the query returns all tasks. Example: handlerName "exp", status s and modes
	 * {m1, m2} give upper(handlerName) LIKE '%EXP%' AND status = s AND (taskMode = m1 OR taskMode
	 * = m2). pageSize and pageNumber are unboxed, so null for either throws NullPointerException.
	 */
	public List<Task> listTasksForAdmins(String handlerName, String parent, Long status, Long[] taskModes, Integer pageSize, Integer pageNumber) {
		TaskLogger.finest("EntitiesMediator", "getTasksByAdminHandlerParent",
				"parent=" + parent + ", handlerName=" + handlerName + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<Task> query = builder.createQuery(Task.class);
				Root<Task> task = query.from(Task.class);
				query.select(task);
				List<Predicate> predicateList = new ArrayList<Predicate>();
				Predicate handlerNamePredicate = null;
				if (handlerName != null && !handlerName.isEmpty()) {
					// % and _ in the input are not escaped, so they act as LIKE wildcards inside
					// the pattern.
					handlerNamePredicate = builder.like(builder.upper(task.<String> get("handlerName")), "%" + handlerName.toUpperCase() + "%");
					predicateList.add(handlerNamePredicate);
				}
				Predicate parentPredicate = null;
				if (parent != null && !parent.isEmpty()) {
					parentPredicate = builder.like(builder.upper(task.<String> get("parent")), "%" + parent.toUpperCase() + "%");
					predicateList.add(parentPredicate);
				}
				Predicate statusPredicate = null;
				if (status != null) {
					statusPredicate = builder.equal(task.<String> get("status"), status);
					predicateList.add(statusPredicate);
				}
				// An empty or null taskModes array adds no mode filter at all, instead of an OR
				// that matches nothing.
				if (taskModes != null && taskModes.length > 0) {
					Predicate preds[] = new Predicate[taskModes.length];
					for (int i = 0; i < taskModes.length; i++) {
						preds[i] = builder.equal(task.<Long> get("taskMode"), taskModes[i]);
					}
					predicateList.add(builder.or(preds));
				}
				// where with an array combines its predicates with AND. It is skipped when the
				// list is empty, so no where clause is emitted.
				if (predicateList.size() > 0) {
					Predicate[] predicates = new Predicate[predicateList.size()];
					query.where(predicateList.toArray(predicates));
				}
				TypedQuery<Task> finalQuery = em.createQuery(query);
				finalQuery.setMaxResults(pageSize);
				finalQuery.setFirstResult((pageNumber) * pageSize);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "getTasksByAdminHandlerParent", "result=" + results);
		}
		return results;
	}

	/**
	 * Uses the same filters and paging as listTasksForAdmins plus createdBy. createdBy is also a
	 * case-insensitive substring match, not equality, so "ops" also selects tasks created by
	 * "devops".
	 */
	public List<Task> listTasksForUsers(String createdBy, String handlerName, String parent, Long status, Long[] taskModes, Integer pageSize, Integer pageNumber) {
		TaskLogger.finest("EntitiesMediator", "getTasksByAdminHandlerParent",
				"parent=" + parent + ", handlerName=" + handlerName + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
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
					createdByPredicate = builder.like(builder.upper(task.<String> get("createdBy")), "%" + createdBy.toUpperCase() + "%");
					predicateList.add(createdByPredicate);
				}

				Predicate handlerNamePredicate = null;
				if (handlerName != null && !handlerName.isEmpty()) {
					handlerNamePredicate = builder.like(builder.upper(task.<String> get("handlerName")), "%" + handlerName.toUpperCase() + "%");
					predicateList.add(handlerNamePredicate);
				}
				Predicate parentPredicate = null;
				if (parent != null && !parent.isEmpty()) {
					parentPredicate = builder.like(builder.upper(task.<String> get("parent")), "%" + parent.toUpperCase() + "%");
					predicateList.add(parentPredicate);
				}
				Predicate statusPredicate = null;
				if (status != null) {
					statusPredicate = builder.equal(task.<String> get("status"), status);
					predicateList.add(statusPredicate);
				}
				if (taskModes != null && taskModes.length > 0) {
					Predicate preds[] = new Predicate[taskModes.length];
					for (int i = 0; i < taskModes.length; i++) {
						preds[i] = builder.equal(task.<Long> get("taskMode"), taskModes[i]);
					}
					predicateList.add(builder.or(preds));
				}
				if (predicateList.size() > 0) {
					// Combines all the chosen predicates with AND. Without any, the query returns
					// every task, paged.
					query.where(predicateList.toArray(new Predicate[predicateList.size()]));
				}
				TypedQuery<Task> finalQuery = em.createQuery(query);
				finalQuery.setMaxResults(pageSize);
				finalQuery.setFirstResult((pageNumber) * pageSize);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "getTasksByAdminHandlerParent", "result=" + results);
		}
		return results;
	}

	/**
	 * Selects calendar-mode tasks that are SCHEDULED, or COMPLETED with a timerHandle other than
	 * the literal "done": taskMode = CALENDAR AND (status = SCHEDULED OR (timerHandle <> 'done'
	 * AND status = COMPLETED)). No paging is applied, so every match is loaded.
	 */
	public List<Task> getAllActiveCalendarTasks() {
		TaskLogger.finest("EntitiesMediator", "getAllActiveCalendarTasks", "Enter getAllActiveCalendarTasks");
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				CriteriaBuilder builder = em.getCriteriaBuilder();
				CriteriaQuery<Task> query = builder.createQuery(Task.class);
				Root<Task> task = query.from(Task.class);
				query.select(task);
				List<Predicate> predicateList = new ArrayList<Predicate>();

				Predicate taskModePredicate = null;
				taskModePredicate = builder.equal(task.<String> get("taskMode"), Constants.TASK_CALENDAR_ACTION);
				predicateList.add(taskModePredicate);

				Predicate preds[] = new Predicate[2];
				preds[0] = builder.equal(task.<String> get("status"), Constants.TASK_STATUS_SCHEDULED);
				Predicate completedAndNotDonePredicate = null;
				// In SQL, a null timerHandle makes this <> test unknown, so a completed task with
				// no timer handle is not selected.
				Predicate timerHandlerByPredicate = builder.notEqual(task.<String> get("timerHandle"), "done");
				Predicate completedStatusPredicate = builder.equal(task.<String> get("status"), Constants.TASK_STATUS_COMPLETED);
				completedAndNotDonePredicate = builder.and(timerHandlerByPredicate, completedStatusPredicate);
				preds[1] = completedAndNotDonePredicate;
				predicateList.add(builder.or(preds));

				query.where(builder.and(predicateList.toArray(new Predicate[predicateList.size()])));
				TypedQuery<Task> finalQuery = em.createQuery(query);
				results = finalQuery.getResultList();
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "getAllActiveCalendarTasks", "Exit getAllActiveCalendarTasks result=" + results);
		}
		return results;
	}

	/**
	 * Same swallowing pattern as getServersByStatus: any exception is logged as a warning and null
	 * is returned, and the exit log prints each task only when results was set.
	 */
	public List<Task> getTasksByServerID(Long serverID) {
		TaskLogger.finer("EntitiesMediator", "getTasksByServerID", "Enter getTasksByServerID: serverID=" + serverID);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTasksByServerID");
				query.setParameter("serverID", serverID);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} catch (Exception e) {
			TaskLogger.warning("EntitiesMediator", "getTasksByServerID", "Skip Exception" + e);
			return null;
		} finally {
			if (results != null) {
				TaskLogger.finer("EntitiesMediator", "getTasksByServerID", "Exit getTasksByServerID results=" + Arrays.toString(results.toArray()));
			} else {
				TaskLogger.finer("EntitiesMediator", "getTasksByServerID", "Exit getTasksByServerID results=" + results);
			}
		}
	}

	/**
	 * Unlike getTasksByServerID, this catches nothing, so query failures reach the caller.
	 */
	public List<Task> getTasksByServerIDStatus(Long serverID, Long status) {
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
	 * deleteAllTasksWithStatus calls this with Integer.MAX_VALUE and page 0 to load every match at
	 * once.
	 */
	public List<Task> getTasksWithStatus(Long status, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getTasksWithStatus", "status=" + status + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTasksWithStatus");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("status", status);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getTasksWithStatus", "result=" + results);
		}
	}

	/**
	 * Binds status and createdBy. deleteAllTasksCreatedByWithStatus uses it with one unlimited
	 * page.
	 */
	public List<Task> getTasksWithStatusAndCreator(String creator, Long status, int pageSize, int pageNumber) {
		TaskLogger.finer("EntitiesMediator", "getTasksWithStatusAndCreator",
				"creator=" + creator + ", status=" + status + ", pageSize=" + pageSize + ", pageNumber=" + pageNumber);
		List<Task> results = null;
		try {
			EntityManager em = getEntityManager();
			try {
				Query query = em.createNamedQuery("getTasksWithStatusAndCreator");
				query.setMaxResults(pageSize);
				query.setFirstResult((pageNumber) * pageSize);
				query.setParameter("status", status);
				query.setParameter("createdBy", creator);
				results = query.getResultList();
				return results;
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "getTasksWithStatusAndCreator", "result=" + results);
		}
	}

	/**
	 * Persists the task as a new entity. Changes to an existing, detached task go through
	 * updateTask, which merges instead.
	 */
	public void manageTask(Task task) {
		TaskLogger.finer("EntitiesMediator", "manageTask", "Enter manageTask: task=" + task);
		try {
			EntityManager em = getEntityManager();
			try {
				em.persist(task);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "manageTask", "Exit manageTask");
		}
	}

	/**
	 * Reloads the task through findTaskById, which refreshes it from the database, and answers
	 * true when its status is PAUSING or PAUSED. A task that no longer exists also answers true.
	 * Any exception from the status check, such as a null status, becomes false. Exceptions from
	 * the lookup or from toString are logged as severe and rethrown, wrapped in RuntimeException.
	 */
	public boolean shouldPauseTask(Long taskID) {
		TaskLogger.finer("EntitiesMediator", "shouldPauseTask", "taskID=" + taskID);
		boolean retval = false;
		try {

			Task refreshedTask = null;
			// try to refresh the task object from db
			try {
				refreshedTask = findTaskById(taskID);
				if (refreshedTask == null) {
					TaskLogger.warning("EntitiesMediator", "shouldPauseTask", "Hummmm what is going on here?? findTaskById(taskID=" + taskID + ") null??");
					return true;
				}
				TaskLogger.fine("EntitiesMediator", "shouldPauseTask", "refreshedTask=" + refreshedTask.toString());
				try {
					retval = (refreshedTask.getStatus().longValue() == Constants.TASK_STATUS_PAUSING || refreshedTask.getStatus().longValue() == Constants.TASK_STATUS_PAUSED);
					return retval;
				} catch (Exception ex) {
					TaskLogger.warning("EntitiesMediator", "shouldPauseTask", "Unexpected", ex);
					return false;
				}
			} catch (Exception e) {
				TaskLogger.severe("EntitiesMediator", "shouldPauseTask", "Unexpected", e);
				throw new RuntimeException(e);
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "shouldPauseTask", "result=" + retval);
		}
	}
	
	/**
	 * Claims the single timer lock, the ApplicationLock with category "Timer" and object id 1. It
	 * answers true only when it creates that lock or changes its lockStatus from 0 to 1, and false
	 * when the lock is already held. Any failure, including a duplicate lock row or an
	 * optimistic-lock conflict, marks the caller's transaction rollback-only and returns false
	 * instead of throwing.
	 */
	public boolean shouldRegisterTimerMonitor() {
		TaskLogger.finest("EntitiesMediator", "registerTimer", "Enter");
		boolean retval = false;
		try {
				EntityManager em = getEntityManager();
				try {
					try {
						// The lookup runs on a separate EntityManager inside
						// getApplicationLockForCategoryAndObjectID, so the locks in the list are
						// detached even though em is open.
						List<ApplicationLock> appLocks = getApplicationLockForCategoryAndObjectID("Timer", new Long(1L));
						ApplicationLock appLock = null;
						if (appLocks == null || appLocks.size() == 0) {
							appLock = getNewApplicationLock();
							appLock.setCategory("Timer");
							appLock.setObjectID(new Long(1L));
							appLock.setLockStatus(1L);
							em.persist(appLock);
							retval = true;
						} else {
							if (appLocks.size() > 1) {
								// A second Timer row is treated as an error. The exception is
								// caught below and turns into false with rollback.
								throw new RuntimeException("Internal error");
							}
							appLock = appLocks.get(0);
							// Setting lockStatus on the detached lock has no effect until merge
							// copies it into em's context. The write then happens with the
							// caller's transaction.
							if (appLock.getLockStatus() == 0L) {
								appLock.setLockStatus(new Long(1L));
								appLock = em.merge(appLock);
								retval = true;
							} else {
								retval = false;
							}
						}
						return retval;
					} catch (OptimisticLockException ex) {
						context.setRollbackOnly();
						retval = false;
						return retval;
					} catch (Exception ex) {
						TaskLogger.severe("EntitiesMediator", "registerTimer", "Unexpected", ex);
						context.setRollbackOnly();
						retval = false;
						return retval;
					}
				} finally {
					em.close();
				}
			} finally {
				TaskLogger.finest("EntitiesMediator", "shouldRestart", "result=" + retval);
			}
	}

	/**
	 * Uses the same claim steps as shouldRegisterTimerMonitor, keyed by category "Task" and the
	 * task's id. A successful claim also sets the task to PENDING and merges it. A null task fails
	 * at getId inside the try, so it too returns false with rollback.
	 */
	public boolean shouldRestart(Task task) {
		TaskLogger.finest("EntitiesMediator", "shouldRestart", "task=" + task);
		boolean retval = false;
		try {
			EntityManager em = getEntityManager();
			try {
				try {
					List<ApplicationLock> appLocks = getApplicationLockForCategoryAndObjectID("Task", task.getId());
					ApplicationLock appLock = null;
					if (appLocks == null || appLocks.size() == 0) {
						appLock = getNewApplicationLock();
						appLock.setCategory("Task");
						appLock.setObjectID(task.getId());
						appLock.setLockStatus(1L);
						em.persist(appLock);
						// setStatus changes the caller's own object before the merge. After a
						// rollback, the caller's instance still shows PENDING even though nothing
						// was stored.
						task.setStatus(Constants.TASK_STATUS_PENDING);
						task = em.merge(task);
						retval = true;
					} else {
						if (appLocks.size() > 1) {
							throw new RuntimeException("Internal error");
						}
						appLock = appLocks.get(0);
						// Only a lock with status 0 can be taken over. Both the lock and the task
						// are merged into the same em, so both writes share one transaction.
						if (appLock.getLockStatus() == 0L) {
							appLock.setLockStatus(1L);
							appLock = em.merge(appLock);
							task.setStatus(Constants.TASK_STATUS_PENDING);
							task = em.merge(task);
							retval = true;
						} else {
							retval = false;
						}
					}
					return retval;
				} catch (OptimisticLockException ex) {
					context.setRollbackOnly();
					retval = false;
					return retval;
				} catch (Exception ex) {
					TaskLogger.severe("EntitiesMediator", "shouldRestart", "Unexpected", ex);
					context.setRollbackOnly();
					retval = false;
					return retval;
				}
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finest("EntitiesMediator", "shouldRestart", "result=" + retval);
		}
	}

	/**
	 * merge copies the lock's state into a managed instance, and the result is dropped. The
	 * caller's object stays detached, and the empty string return carries no status.
	 */
	public String updateApplicationLock(ApplicationLock applicationLock) throws Exception {
		EntityManager em = getEntityManager();
		try {
			applicationLock = em.merge(applicationLock);
		} finally {
			em.close();
		}
		return "";
	}

	/**
	 * Reassigning the parameter changes only the local reference. The caller keeps its detached
	 * audit and sees none of the managed copy's later state.
	 */
	public void updateAudit(TaskAudit audit) {
		TaskLogger.finer("EntitiesMediator", "updateAudit", "audit=" + audit);
		try {
			EntityManager em = getEntityManager();
			try {
				audit = em.merge(audit);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "updateAudit", "updateAudit");
		}
	}

	/**
	 * Merges the batch into a short-lived context. As with updateAudit, the caller's object is not
	 * replaced.
	 */
	public void updateBatches(Batches batches) {
		TaskLogger.finer("EntitiesMediator", "updateBatches", "batches=" + batches);
		try {
			EntityManager em = getEntityManager();
			try {
				batches = em.merge(batches);
			} finally {
				em.close();
			}
		} finally {
			TaskLogger.finer("EntitiesMediator", "updateBatches", "updateBatches");
		}
	}

	/**
	 * Merges the server without logging or flushing. The write depends on the caller's
	 * transaction.
	 */
	public void updateServer(Server server) {
		EntityManager em = getEntityManager();
		try {
			server = em.merge(server);
		} finally {
			em.close();
		}
	}

	/**
	 * Merges the task and flushes at once, so a write failure surfaces inside this method. task
	 * must not be null, since getId is read before the loop. retry starts at 1, so the loop body
	 * runs once, and any failure ends in a RuntimeException wrapping the recorded cause.
	 */
	public void updateTask(Task task) {
		Throwable tr = null;
		int retry = 1;
		TaskLogger.finer("EntitiesMediator", "updateTask", "Enter updating Task=>" + task.getId() + "...");
		while(retry > 0){
			try{
				// Each pass of the loop gets a fresh EntityManager, so no state from a failed
				// attempt carries over.
				EntityManager em = getEntityManager();
				try {
					task = em.merge(task);
					em.flush();
					TaskLogger.finer("EntitiesMediator", "updateTask", "Updated/commited task " + task.toString());
					return;
				} catch(PersistenceException e){
					// A PersistenceException is recorded and logged as a warning, but it does not
					// mark the transaction rollback-only here.
					tr = e;
					TaskLogger.warning("EntitiesMediator", "updateTask", "Unexpected", e);
					try {
						// nextInt(421) yields 0 to 420; adding 300 gives a pause of 300 to 720
						// milliseconds before the loop continues.
						SecureRandom rand = new SecureRandom();
						long randomNumber = rand.nextInt(421) + 300;
						Thread.sleep(randomNumber);
					} catch (InterruptedException e1) {
					}
				}
				catch (Exception ex) {
					TaskLogger.severe("EntitiesMediator", "updateTask", "Unexpected", ex);
					context.setRollbackOnly();
					// the failure consumes the attempt and is rethrown after the loop
					tr = ex;
				} finally {
					em.close();
				}
			} finally {
				TaskLogger.finer("EntitiesMediator", "updateTask", "updateTask");
			}
			retry--;
		} // while
		// tr holds the failure from whichever catch ran. The fallback covers reaching this point
		// without a recorded failure, so the thrown exception always has a cause.
		if (tr == null) {
			tr = new RuntimeException("What is going on?");
			TaskLogger.severe("EntitiesMediator", "updateTask", "Unexpected", tr);
		}
		throw new RuntimeException(tr);
	}

	/**
	 * Merges the record into a short-lived context. The caller's object stays detached.
	 */
	public void updateTaskExecutionRecord(TaskExecutionRecord taskExecutionRecord) {
		EntityManager em = getEntityManager();
		try {
			taskExecutionRecord = em.merge(taskExecutionRecord);
		} finally {
			em.close();
		}
	}

}

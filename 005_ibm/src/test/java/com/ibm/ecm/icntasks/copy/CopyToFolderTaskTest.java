/*
 * Checks the copy-to-folder task, which copies items from p8repo into a folder of the TARGET
 * object store. That folder is created once as p8admin and shared by every test. Each test runs a
 * task through TaskFixture and reads the batches the task stored in the in-memory tables, which
 * batches() renders as data=status/successCount. The tests cover batching, counting, a missing
 * folder, a restart from prepared batches, and a destination whose proxy user cannot sign in.
 */
package com.ibm.ecm.icntasks.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class CopyToFolderTaskTest {

	private TaskFixture.Tables db;
	/**
	 * Static so that only the first test's setUp makes the folder and later tests reuse it, since
	 * JUnit creates a new instance for each test.
	 */
	private static String destinationFolder;

	@Before
	public void setUp() throws Exception {
		db = TaskFixture.install();
		if (destinationFolder == null)
			destinationFolder = TaskFixture.asP8Admin(() -> {
				ObjectStore os = TaskFixture.objectStore("TARGET");
				Folder folder = Factory.Folder.createInstance(os, "Folder");
				folder.set_Parent(os.get_RootFolder());
				folder.set_FolderName("Copies");
				folder.save(RefreshMode.REFRESH);
				// Kept in the class,object store,id form that destinationFolderIds takes.
				return "Folder,TARGET," + folder.get_Id();
			});
	}

	private static Task task(String destination, String itemIds) {
		return task(destination, itemIds, destinationFolder);
	}

	private static Task task(String destination, String itemIds, String folder) {
		JSONObject request = new JSONObject();
		request.put("sourceRepositoryId", "p8repo");
		request.put("destinationRepositoryId", destination);
		request.put("sourceItemIds", itemIds);
		request.put("destinationFolderIds", folder);
		request.put("copyMode", "0");
		request.put("usePropertiesConfig", "true");
		return TaskFixture.task(CopyToFolderTask.class, request);
	}

	/** Data, status and success count of each batch, in order. */
	private String batches() {
		StringBuilder result = new StringBuilder();
		// The task id comes from the first stored batch, so at least one batch must exist; get(0)
		// throws on an empty list.
		for (Batches batch : db.getAllBatchesByTaskID(db.batches.get(0).getTaskID()))
			result.append(new String(batch.getBatchData())).append('=').append(batch.getStatus()).append('/').append(batch.getSuccessCount()).append(' ');
		// trim drops the space after the last batch, giving for example "a=3/1 b;c=3/2".
		return result.toString().trim();
	}

	@Test
	public void theItemsAreSplitIntoBatchesOfTwoAndEachIsCopiedOverConnectionsToBothRepositories() throws Exception {
		Task task = TaskFixture.run(task("p8target", "Document,OS1,{1};Document,OS1,{2};Document,OS1,{3}"));
		// Three semicolon-separated items make two batches: the first holds two items with two
		// successes, the second one item with one.
		assertEquals("Document,OS1,{1};Document,OS1,{2}=3/2 Document,OS1,{3}=3/1", batches());
		assertEquals(Long.valueOf(CopyToFolderTask.LOCAL_STATE_PREPARED_BATCHES), task.getLocalState());
		assertEquals(Long.valueOf(32), task.getStatus());
		assertTrue(db.errors.isEmpty());
	}

	@Test
	public void theTaskCountsTheCopiedItemsAndListsTheFailedOnes() throws Exception {
		Task copied = TaskFixture.run(task("p8target", "Document,OS1,{1};Document,OS1,{2};Document,OS1,{3}"));
		assertEquals("3/3", copied.getTotalCount() + "/" + copied.getSuccessCount());
		// TaskFixture saves p8locked's proxy password as wrong, so no item reaches the
		// destination, and all three ids are listed under failedDocs in the stored task info.
		Task failed = TaskFixture.run(task("p8locked", "Document,OS1,{1};Document,OS1,{2};Document,OS1,{3}"));
		assertEquals("3/0", failed.getTotalCount() + "/" + failed.getSuccessCount());
		assertEquals("[\"Document,OS1,{1}\",\"Document,OS1,{2}\",\"Document,OS1,{3}\"]",
				String.valueOf(JSONObject.parse(failed.getTaskInfo()).get("failedDocs")));
	}

	@Test
	public void itemsThatCannotBeCopiedIntoAFolderThatIsGoneCountAsFailed() throws Exception {
		// The folder id was never created in TARGET, so the single batch of two ends with no
		// successes.
		TaskFixture.run(task("p8target", "Document,OS1,{1};Document,OS1,{2}", "Folder,TARGET,{00000000-0000-0000-0000-000000000001}"));
		assertEquals("Document,OS1,{1};Document,OS1,{2}=3/0", batches());
	}

	@Test
	public void aRestartedTaskCopiesOnlyTheBatchesThatAreNotCompleted() throws Exception {
		Task task = task("p8target", "ignored once the batches are prepared");
		// Because the local state already marks the batches as prepared, the item ids are not
		// split again, which is why they may be any text. The two batches are therefore added by
		// hand.
		task.setLocalState(CopyToFolderTask.LOCAL_STATE_PREPARED_BATCHES);
		db.updateTask(task);
		db.addBatch("p8admin", task.getId(), 0L, "a".getBytes());
		db.addBatch("p8admin", task.getId(), 1L, "b;c".getBytes());
		Batches done = db.getAllBatchesByTaskID(task.getId()).get(0);
		// updateBatches is needed because the tables hold copies, so changing done alone would not
		// reach them. The run must leave this 3/1 batch as it is and copy only b;c.
		done.setStatus(3L);
		done.setSuccessCount(1L);
		db.updateBatches(done);

		TaskFixture.run(task);
		assertEquals("a=3/1 b;c=3/2", batches());
	}

	@Test
	public void aDestinationTheProxyUserCannotSignInToFailsEachBatchAndTheTask() throws Exception {
		Task task = TaskFixture.run(task("p8locked", "Document,OS1,{1};Document,OS1,{2};Document,OS1,{3}"));
		// Each batch ends with status 4 and no successes, and the task ends with 128.
		assertEquals("Document,OS1,{1};Document,OS1,{2}=4/0 Document,OS1,{3}=4/0", batches());
		assertEquals(Long.valueOf(128), task.getStatus());
	}
}

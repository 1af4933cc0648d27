/*
 * Holds one shared pair of task lists, in progress and completed, each a Vector of JSON objects.
 * The setters rebuild a list from a JSON array, while add and remove change the in-progress list
 * one entry at a time. The getters return the live Vector, so callers see later adds and removes
 * but keep the old Vector once a setter replaces it.
 */
package app.tasks

import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TaskQueue private constructor() {
    private var inProgressTasks = Vector<JSONObject>()
    private var completedTasks = Vector<JSONObject>()

    companion object {
        @JvmStatic
        val instance: TaskQueue = TaskQueue()
    }

    fun getInProgressTasks(): Vector<JSONObject> {
        return inProgressTasks
    }

    fun getCompletedTasks(): Vector<JSONObject> {
        return completedTasks
    }

    /**
     * A task whose "taskId" is missing or 0 is matched on "id" instead, and an entry that throws
     * is skipped.
     */
    fun isInProgress(taskId: Int): Boolean {
        for (index in 0 until inProgressTasks.size) {
            try {
                val task = inProgressTasks[index]

                var taskIdResp = task.optInt("taskId", 0)
                if (taskIdResp == 0) {
                    taskIdResp = task.optInt("id", 0)
                }

                if (taskIdResp == taskId) {
                    return true
                }
            } catch (e: Exception) {
            }
        }

        return false
    }

    @Throws(JSONException::class)
    fun setCompletedTasks(newCompletedTasks: JSONArray) {
        // The new Vector is assigned before filling, so if a non-object element throws, the list
        // keeps only the entries copied so far.
        completedTasks = Vector()
        for (index in 0 until newCompletedTasks.length()) {
            val completedTask = newCompletedTasks.getJSONObject(index)
            completedTasks.addElement(completedTask)
        }
    }

    @Throws(JSONException::class)
    fun setInProgressTasks(newInProgressTasks: JSONArray) {
        inProgressTasks = Vector()
        for (index in 0 until newInProgressTasks.length()) {
            val inProgressTask = newInProgressTasks.getJSONObject(index)
            inProgressTasks.addElement(inProgressTask)
        }
    }

    fun addInProgressTask(newInProgressTask: JSONObject) {
        inProgressTasks.addElement(newInProgressTask)
    }

    fun removeInProgressTask(discardTaskId: String) {

        for (index in 0 until inProgressTasks.size) {
            try {
                // Ids are compared as strings, "id" is used only when "taskId" is absent, and only
                // the first match is removed.
                val id = inProgressTasks[index].optString("taskId", inProgressTasks[index].optString("id"))
                if (id == discardTaskId) {
                    inProgressTasks.removeElementAt(index)
                    break
                }
            } catch (e: Exception) {
            }
        }
    }
}

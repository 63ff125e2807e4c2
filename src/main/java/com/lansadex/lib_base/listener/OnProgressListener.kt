/*
 * Callback set for copy jobs in which every method has an empty default, so callers override only
 * what they need. The onCopy methods carry the index of one task in a batch, and the others report
 * on the whole job.
 */
package com.lansadex.lib_base.listener

/** Copy progress; progress values are 0..1 fractions, every method is optional. */
interface OnProgressListener {
    fun onStart(totalTask: Int, totalPower: Long) {}
    fun onCopyStart(taskIndex: Int, inputFile: String?, outputFile: String?) {}
    fun onProgressUpdate(progress: Float, current: Long, total: Long, speed: Float, time: Float) {}
    fun onCopyProgressUpdate(taskIndex: Int, progress: Float, current: Long, total: Long, speed: Float, time: Float) {}
    fun onCopySuccess(taskIndex: Int, inputFile: String, outputFile: String) {}
    fun onCopyFail(taskIndex: Int, e: Throwable) {}
    fun onSuccess() {}
    fun onFail(error: Throwable) {}
}

package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * 刷取數據主函数，後台與前端交互
 */
class VideosActivityLoadFromServerClosure(
    private val result: Deferred<Any?>,
    private val activity: VideosActivity,
    private val urlarg: String,
    private val extend: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val temp = result.await()
        if (temp.toString().contains("\"data\"")) {// 判断是不是一个合法的json数据
            activity.progressBar.visibility = View.GONE
            when (val value = activity.db.responseCountOfflinestore(urlarg)) {
                !in 0..Int.MAX_VALUE -> {}
                0 -> {
                    val awaitResult = result.await()
                    activity.jsonProcess(awaitResult.toString(), 0)// 解析json数据
                    if (extend == 0) {
                        activity.showResult()
                    } else {
                        activity.showResult2()
                    }
                    val awaitResult1 = result.await()
                    activity.db.addOfflinestore(
                        urlarg,
                        awaitResult1.toString()
                    )
                }
                else -> {
                    val ba = activity.db.getResponseOfflinestore(urlarg)// 本地缓存的JSON数据
                    val str = ba
                    val serverResult = result.await()
                    if (serverResult.toString() != str) {
                        val awaitResult1 = result.await()
                        activity.db.updateResponseOfflinestore(urlarg, awaitResult1.toString())
                    }
                }
            }
        } else {// 如果无数据
            var l = activity.db.responseCountOfflinestore(urlarg)// 取出记录中的数量
            if (l == 0) {// 如果是0
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.connection_error))// 显示连接错误
                builder.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
                    activity.finish()// 结束当前活动
                    activity.startActivity(Intent(activity, VideosActivity::class.java))// 重新启动
                }
                builder.show()
            }
        }
    }
}

package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

//刷取数据主函数 后台与前端交互
class VideosActivityLoadRecommendsFromServerClosure(
    private val result: Deferred<Any?>,
    private val activity: VideosActivity,
    private val urlarg: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val temp = result.await()
        if (temp.toString().contains("\"data\"")) {
            activity.progressBar.visibility = View.GONE
            when (activity.db.responseCountOfflinestore(urlarg)) {
                !in 0..Int.MAX_VALUE -> {}
                0 -> {
                    // 如果 本地缓存总数为0
                    val awaitResult = result.await() // 取得服务器数据集
                    activity.jsonProcess(
                        awaitResult.toString(),
                        1
                    ) // 解析服务器数据集
                    val awaitResult1 = result.await()
                    activity.db.addOfflinestore(
                        urlarg,
                        awaitResult1.toString()
                    ) // 保存到本地缓存
                }
                else -> {
                    // 如果 本地缓存总数不为0
                    val ba =
                        activity.db.getResponseOfflinestore(urlarg) // 取得本地缓存数据集
                    val str = ba
                    val serverResult = result.await()
                    if (serverResult.toString() != str) {
                        // 如果 本地缓存数据集 与 从服务器获取的数据集 不同
                        val awaitResult1 = result.await()
                        activity.db.updateResponseOfflinestore(
                            urlarg,
                            awaitResult1.toString()
                        ) // 更新本地缓存
                    }
                }
            }
        } else {
            var l = activity.db.responseCountOfflinestore(urlarg)
            if (l == 0) {
                val builder = AlertDialog.Builder(activity)// 创建一个builder
                builder.setMessage(activity.getString(R.string.connection_error)) //错误信息
                builder.setPositiveButton(
                    activity.getString(R.string.retry),
                    DialogInterface.OnClickListener { dialog, which ->
                        activity.finish()
                        activity.startActivity(
                            Intent(
                                activity,
                                VideosActivity::class.java
                            )
                        )
                    })//我再试一次
                builder.show()//弹出连接错误
            }
        }
    }

}

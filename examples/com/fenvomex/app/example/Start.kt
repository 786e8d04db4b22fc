// The start command: opens the app under Robolectric and plays a calls file of the JavaScript side
// (examples/calls.txt, or the file given), printing each answer and every event that comes.
//   Module.function [json args]   a call through the module host, as JavaScript makes it
//   listen Module.event           print that event whenever the module sends it
//   constants Module              the module's constants, as the JavaScript side reads them
//   grant PERMISSION              a runtime permission granted as the user does when asked
//   wait MS                       let time pass while the main looper and background work run
//   key VOLUME_UP | VOLUME_DOWN   a key press in MainActivity, and whether it was consumed
//   back | background | foreground
//   view Module {props}           create the module's view with those props and print what it shows
//   notifications                 the notifications posted, and those the foreground service showed
// $SERVER in a line stands for the upload server's base URL, $FILES for the app's files folder and
// $CACHE for its cache folder.
package com.fenvomex.app.example

import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uploadserver.UploadServer

fun main(args: Array<String>) {
  System.setProperty("calls", args.firstOrNull() ?: "examples/calls.txt")
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun play() {
    val lines = File(System.getProperty("calls")).readLines()
    UploadServer(System.getProperty("upload.token", "example-token"), Integer.getInteger("upload.port", 0)).use { server ->
      val host = Host.start()
      println("started ${host.activity.javaClass.simpleName}; modules: ${host.appContext.modules.keys.joinToString()}")
      for (raw in lines) {
        val line = raw.trim()
          .replace("\$SERVER", server.baseUrl)
          .replace("\$FILES", host.app.filesDir.path)
          .replace("\$CACHE", host.app.cacheDir.path)
        if (line.isEmpty() || line.startsWith("#")) continue
        println("> $line")
        play(host, line)
      }
      host.close()
    }
  }

  private fun play(host: Host, line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when (word) {
      "wait" -> host.letTimePass(rest.toLong())
      "key" -> println(if (host.key(KeyEvent.keyCodeFromString("KEYCODE_$rest"))) "consumed" else "passed through")
      "back" -> host.back().also { println("finishing: ${host.activity.isFinishing}") }
      "background" -> host.background()
      "foreground" -> host.foreground()
      "notifications" -> {
        host.foregroundNotifications.forEach { println("foreground service showed: $it") }
        host.notifications().forEach { println("notification: $it") }
      }
      "constants" -> println("= ${show(host.appContext.module(rest).constants)}")
      "grant" -> host.grant("android.permission.$rest")
      "listen" -> {
        val (module, event) = rest.split('.')
        host.appContext.module(module).addListener(event) { body -> println("event $module.$event ${show(body)}") }
      }
      "view" -> {
        val props = JSONObject(rest.substringAfter(' ', "{}"))
        val view = host.appContext.module(rest.substringBefore(' ')).createView(host.activity, props.keys().asSequence().associateWith { javaScript(props.get(it)) })
        println("view shows ${texts(view)}, colour #%06X".format((view.background as ColorDrawable).color and 0xFFFFFF))
      }
      else -> {
        val (module, function) = word.split('.')
        val arguments = JSONArray(rest.ifEmpty { "[]" }).let { a -> (0 until a.length()).map { javaScript(a.get(it)) } }
        val answer = host.call(module, function, *arguments.toTypedArray())
        println(answer.error?.let { "rejected ${it.code}: ${it.message}" } ?: "= ${show(answer.value)}")
      }
    }
  }

  /** JSON values as JavaScript hands them over: every number a Double, null for null. */
  private fun javaScript(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    else -> value
  }

  private fun show(value: Any?): String = when (value) {
    null, Unit -> "null"
    is Map<*, *> -> JSONObject(value).toString()
    else -> value.toString()
  }

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}

/*
 * Stand-in for Mirage's backend server, for running and testing the app here: the command-line
 * entry. Reads its settings from system properties or the environment, starts StubServer on
 * 127.0.0.1, prints its address and serves until stopped.
 *
 *   mirage.server.port       / MIRAGE_SERVER_PORT        port (default 8787; 0 = any free port)
 *   mirage.server.data       / MIRAGE_SERVER_DATA        data folder (default stubs/server/data)
 *   mirage.server.seed       / MIRAGE_SERVER_SEED        seed folder (default stubs/server/seed)
 *   mirage.server.public_url / MIRAGE_SERVER_PUBLIC_URL  origin put in media links (default: the request's Host)
 */
package com.prirator.mirage.stub

import java.io.File

private fun setting(prop: String, env: String): String? =
    System.getProperty(prop)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val port = setting("mirage.server.port", "MIRAGE_SERVER_PORT")?.toInt() ?: 8787
    val seed = setting("mirage.server.seed", "MIRAGE_SERVER_SEED")?.let(::File)
        ?: listOf(File("seed"), File("stubs/server/seed")).firstOrNull { File(it, "festivals").isDirectory }
        ?: File("stubs/server/seed")
    val data = setting("mirage.server.data", "MIRAGE_SERVER_DATA")?.let(::File) ?: File(seed.absoluteFile.parentFile, "data")
    println("Mirage stand-in server: a small local replacement for the app's backend (https://app.example),")
    println("for running and testing the app on this machine; not the real server. Contract: shared/notes/api.md.")
    val server = StubServer(port, data, seed, log = true, publicUrl = setting("mirage.server.public_url", "MIRAGE_SERVER_PUBLIC_URL"))
    server.start()
    println("Data: ${data.absolutePath}  Seed: ${seed.absolutePath}")
    println("Listening on ${server.baseUrl}")
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

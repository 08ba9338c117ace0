// Stand-in for the host's project: it holds the project's services.
package com.intellij.openapi.project

/**
 * Makes each service once, from its constructor that takes the project.
 */
class Project(val name: String = "project") {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services[serviceClass]
      ?: serviceClass.getConstructor(Project::class.java).newInstance(this).also { services[serviceClass] = it })
  }
}

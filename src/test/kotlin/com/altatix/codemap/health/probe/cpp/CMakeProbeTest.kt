package com.altatix.codemap.health.probe.cpp

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.overview.fact.ReadFolder
import kotlin.test.Test
import kotlin.test.assertEquals

class CMakeProbeTest {
    @Test
    fun `a root project's scripts count, not those generated into its build folder`() {
        val files = mapOf(
            "build/CTestTestfile.cmake" to "add_test(generated \"/tmp/app\")\n",
            "CMakeLists.txt" to "project(app CXX)\ninclude(cmake/testing.cmake)\n",
            "cmake/testing.cmake" to "enable_testing()\nadd_test(NAME unit COMMAND app)\n",
        )
        val root = ProjectFiles(
            ".", "app", "", Ecosystem.CPP, 10, "application", emptySet(), emptySet(),
            ReadFolder(files.keys.toList()) { files.getValue(it) }, emptyList(),
        )

        assertEquals(
            HealthEvidence("cmake/testing.cmake", 2, "`add_test(NAME unit COMMAND app)`"),
            CMakeProbe(setOf("add_test"), looksFor = "tests registered with CTest").find(root),
        )
    }
}

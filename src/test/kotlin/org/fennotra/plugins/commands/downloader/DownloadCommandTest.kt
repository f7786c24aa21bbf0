package org.fennotra.plugins.commands.downloader

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.fennotra.fennotra
import org.fennotra.put
import org.fennotra.utils.common.runProcess

import org.junit.jupiter.api.io.TempDir

class DownloadCommandTest {
    @TempDir
    lateinit var dir: File

    /** A Git repository with a commit of `a.txt`, then one of `b.txt`. */
    private fun repository() {
        val repo = dir.resolve("repo").apply { mkdirs() }
        runProcess("git", "init", "-q", dir = repo)
        listOf("a", "b").forEach {
            repo.put("$it.txt", it)
            runProcess("git", "add", ".", dir = repo)
            // Passing the identity with -c lets the commit succeed without any global Git
            // configuration.
            runProcess("git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", it, dir = repo)
        }
    }

    @Test
    fun `download fetches the packages whose license the classifications select`() {
        repository()
        dir.put("pkg/package/index.js", "x")
        // The tarball holds a top-level "package" directory, which reappears below
        // all/NPM/pad/1.0.
        runProcess("tar", "czf", "pad.tgz", "-C", "pkg", "package", dir = dir)
        val result = dir.put(
            "result.yml",
            """
            analyzer:
              result:
                packages:
                - {id: "Swift::repo:1.0", declared_licenses: [WTFPL], concluded_license: MIT,
                   vcs: {type: GIT, url: "file://$dir/repo", revision: "HEAD~1"}}
                - {id: "NPM::pad:1.0", declared_licenses: [WTFPL], source_artifact: {url: "file://$dir/pad.tgz"}}
            """
        )
        // Only MIT is categorized. The repo package is selected through its concluded MIT license,
        // and pad, which only declares WTFPL, is not.
        val classifications = dir.put("lc.yml", "categories: [{name: ok}]\ncategorizations: [{id: MIT, categories: [ok]}]")

        fennotra("download", "--ort-file", result, "-o", dir.resolve("out"), "--license-classifications-file", classifications)

        // The revision HEAD~1 is the first commit, so the checkout has a.txt but not b.txt.
        assertEquals(listOf(".git", "a.txt"), dir.resolve("out/Swift/repo/1.0").list()!!.sorted())
        assertTrue(!dir.resolve("out/NPM").exists())

        // Without a classifications file, every package is downloaded.
        fennotra("download", "--ort-file", result, "-o", dir.resolve("all"))

        assertTrue(dir.resolve("all/NPM/pad/1.0/package/index.js").isFile)
    }

    @Test
    fun `download clones a project URL`() {
        repository()

        assertContains(fennotra("download", "--project-url", "file://$dir/repo", "-o", dir.resolve("out")).output, "Fetched")

        // A project URL checks out the latest commit, which has b.txt.
        assertTrue(dir.resolve("out/repo/b.txt").isFile)
    }

    @Test
    fun `download takes exactly one input`() {
        // Both giving no input and giving both inputs must be rejected.
        assertContains(fennotra("download", "-o", dir).stderr, "must provide one of --ort-file, --project-url")
        assertContains(fennotra("download", "-i", dir.put("r.yml", "{}"), "--project-url", "u", "-o", dir).stderr, "cannot be used with")
    }
}

package org.fennotra.plugins.packagecurationproviders.clearlydefined

import org.fennotra.clients.clearlydefined.ComponentType
import org.fennotra.clients.clearlydefined.SourceLocation
import org.fennotra.model.Hash
import org.fennotra.model.RemoteArtifact
import org.fennotra.model.VcsInfoCurationData
import org.fennotra.model.VcsType

/**
 * Only Git source locations become VCS curation data. Every other type becomes a remote artifact,
 * hence the Any result.
 */
private fun SourceLocation.toArtifactOrVcs(): Any {
    return if (type == ComponentType.GIT) {
        VcsInfoCurationData(VcsType.GIT, url, revision, path)
    } else {
        // A null URL becomes an empty string, and Hash.NONE is used because no hash is available
        // here.
        RemoteArtifact(url.orEmpty(), Hash.NONE)
    }
}

package us.evnovik.lisa.endpoint.storage

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.evnovik.lisa.endpoint.models.OwnerCapability
import us.evnovik.lisa.endpoint.models.OwnerRecord

@RunWith(RobolectricTestRunner::class)
class OwnerControlStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun destroyIsAllowedOnlyForAnOwnerHoldingIt() {
        val store = OwnerControlStore(context)
        // A new store's active owner can destroy.
        assertTrue("the default owner is the master owner", store.canDestroyActive())
        // The padded, capitalised name ends up matched by the record with id "ravyn" below.
        store.setActiveOwner(" Ravyn ")
        assertFalse(store.canDestroyActive())
        assertTrue(store.refuseDestroyMessage().contains("Ravyn"))
        // An enrolled record overrides the seed.
        OwnerRegistryStore(context).markEnrolled(OwnerRecord("ravyn", "Ravyn", setOf(OwnerCapability.DESTROY)))
        assertTrue(store.canDestroyActive())
        assertEquals(listOf("ravyn"), OwnerRegistryStore(context).enrolledOwners().map { it.ownerId })
    }
}

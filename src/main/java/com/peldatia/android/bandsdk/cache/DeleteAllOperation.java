/*
 * Wraps cacheBo.deleteAllData in an operation object that CacheOperationTask runs off the main
 * thread, and always returns null.
 */
package com.peldatia.android.bandsdk.cache;

class DeleteAllOperation {
	DeleteAllOperation(CacheClient client){
		
	}
	
    public Object deleteAll(CacheBO cacheBo) {
        cacheBo.deleteAllData();
        return null;
    }
}

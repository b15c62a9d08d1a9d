/*
 * Keeps the local band-member cache current from a background thread. It fetches the band list
 * when needed, packs bands into request units of at most 200 members, and requests each unit's
 * members one call at a time with a pause between calls. Each band's members are stored and the
 * band gets a new expiry time. The running flag is shared between runs and stopSync, and the
 * counters decide the result that finishJob records. An invalid-token response posts a renewal to
 * the token thread and throws, which ends the current run inside its catch block.
 */
package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 멤버 캐싱 스레드
 * </pre>
 */
class CacheWorkerThread extends HandlerThread {
    
    private static final BandLogger logger = BandLogger.getLogger(CacheWorkerThread.class);
    
    /**
     * Preference storage for the band-list expiry time and the init-complete flag; it also
     * supplies the expiry check used before refetching.
     */
    private BandPreferences tokenStorage;
    
    private CacheBO cacheBo;
    
    /**
     * Number of bands in the current run, reset by resetCounters; the shown code uses it only for
     * logging.
     */
    private int bandCount = 0;
    
    /**
     * Counts failed member requests and failed parses in the current run; any nonzero value makes
     * finishJob record the run as unsuccessful.
     */
    private int failCount = 0;
    
    /**
     * Outcome of the last finished run, as read by isLastRunSucceeded.
     */
    private boolean succeeded = false;
    
    /**
     * Checked before the band-list request, before each unit and before each member; stopSync
     * clears it, and in this class only makeInitCache sets it back to true.
     */
    private boolean running = true;
    
    BandManager bandManager;
    
    /**
     * Thread whose looper receives a TokenRenewRunnable when a request fails with an invalid
     * token.
     */
    TokenRenewThread tokenThread;
    
    CacheWorkerThread(BandManager bandManager, BandPreferences storage, CacheBO cacheBo,
        TokenRenewThread tokenThread) {
        super(CacheWorkerThread.class.getName());
        logger.d("init");
        this.bandManager = bandManager;
        tokenStorage = storage;
        this.cacheBo = cacheBo;
        this.tokenThread = tokenThread;
    }
    
    /**
     * Stops the loops at their next check and clears succeeded, though finishJob at the end of the
     * interrupted run recomputes it from failCount.
     */
    final void stopSync() {
        running = false;
        succeeded = false;
    }
    
    private void resetCounters() {
        bandCount = 0;
        failCount = 0;
    }
    
    /**
     * Marks the initial cache as complete even when the run failed or threw, and records success
     * only when no failure was counted.
     */
    private void finishJob() {
    	tokenStorage.setInitCacheComplete(true);
        succeeded = failCount == 0;
    }
    
    /**
     * Refreshes only bands whose cache entry has expired. It first refetches the band list if that
     * has expired, then reads the expired bands back from the local cache, packs them into units
     * and requests their members 500 ms apart. Any exception, including the one raised for an
     * expired token, is logged, and the run still ends in finishJob.
     */
    public final void runExpiredCache() {
        resetCounters();
        logger.d("===============================================");
        logger.d("runExpiredCacheJob Start!!");
        long startTime = System.currentTimeMillis();
        try {
            logger.d("runExpiredCacheJob bandListExpredAt : %s",
                new Date(tokenStorage.getBandListExpireTime()));
            // fetchBandList replaces the stored bands and resets the band-list expiry; its return
            // value is not needed because the expired bands are read from the cache right after.
            if (tokenStorage.isBandListExpired()) {
                // fetch band list and update
                fetchBandList(3);
            }
            // make bandList using selectCacheExpiredBandJsonArray
            JSONArray jsonArr = cacheBo.selectCacheExpiredBandJsonArray();
            // Overwrites any count fetchBandList set, so the log reports only the expired bands.
            bandCount = jsonArr.length();
            List<BandCacheUnit> bandsList = splitBandUnits(jsonArr);
            saveMemberCaches(bandsList, 500);
            logger.d("recache some %d bands, failCount : %d", bandCount, failCount);
        } catch (Exception e) {
            logger.e(e);
        }
        logger.d("remakeExpiredCache finish. Execute Seconds : %d", (System.currentTimeMillis() - startTime) / 1000);
        logger.d("===============================================");
        finishJob();
    }
      
    
    /**
     * <pre>
     * 전체목록을 한번씩 불러오는 역할을 한다.
     * </pre>
     */
    public final void makeInitCache() {
        resetCounters();
        logger.d("===============================================");
        logger.d("makeInitCache Start!!");
        long startTime = System.currentTimeMillis();
        try {
            // Resets the flag in case stopSync() ran earlier, so that a new init run can proceed.
            this.running = true;
            // A null result means the run was stopped or the request failed with an error other
            // than an invalid token; nothing is cached, but finishJob still marks init as
            // complete.
            ApiResult result = fetchBandList(3);
            boolean cacheResult = false;
            if (result != null) {
                List<BandCacheUnit> bandsList = parseBandUnits(result.getResultData());
                cacheResult = saveMemberCaches(bandsList, 500);
            }
            logger.d("runInitCacheJob finish! (%b) failCount : %d", cacheResult, failCount);
        } catch (Exception e) {
            logger.e(e);
        }
        logger.d("makeInitCache finish. Execute Seconds : %d", 
                (System.currentTimeMillis() - startTime) / 1000);
        logger.d("===============================================");
        finishJob(); 
    }
    
    /**
     * <pre>
     *     
     * 밴드리스트를 가져와서 파싱하고, 밴드정보를 디비에 저장한다.
     * 
     * </pre>
     */
    private ApiResult fetchBandList(int n) {
        // Returns the band-list response after saving it, or null when stopped or on an ordinary
        // error; on an invalid token it does not return but throws from handleAccessTokenExpired.
        if (running) {
            String requestUrl = BandProtocols.listBands(bandManager.getStoredAccessToken());
            ApiResult result = new BandApiRest(requestUrl, bandManager.getStoredAccessToken(), bandManager.getUserKey()).doWork();
            if (result.isSuccess()) {
            	try {
                    // A missing bands array is rethrown as BandException, so the list is not saved
                    // and the caller's catch ends the run.
                    JSONArray jsonArr = result.getResultData().getJSONArray("bands");
                    this.bandCount = jsonArr.length();
            	}
            	catch (JSONException e) {
            		throw new BandException(e);
            	}
                // 밴드리스트 먼저 디비에 저장하고, 돌면서 밴드 멤버만 저장한다. 
                cacheBo.saveAndDeleteBandsAndMembers(result);
                // 밴드 리스트 유효성 시간을 갱신한다.
                long expiredInSec = result.getExpiredIn();
                // expires_in is in seconds: a value of 3600 sets the expiry to 3,600,000 ms after
                // now.
                tokenStorage.setBandListExpireTime(expiredInSec * 1000 + System.currentTimeMillis());
                return result;
            } else {
                logger.d("run onError : %s", result.toString());
                // invalid access
                if (result.isInvalidTokenError()) {
                	handleAccessTokenExpired();
                }
            }
        }
        return null;
    }
    
    /**
     * The renewal is posted before the throw, because nothing after the throw runs; the posted
     * runnable renews the token and asks the manager to start caching again, while the exception
     * unwinds to the catch in runExpiredCache or makeInitCache.
     */
    private void handleAccessTokenExpired() {
        new Handler(tokenThread.getLooper()).post(new TokenRenewRunnable(this));
        throw new IllegalStateException("access token expired.");
    }
 
    /**
     * Packs bands into request units. Each band over 200 members gets its own full unit; smaller
     * bands are sorted by member count and each is merged into the largest later unit that still
     * fits within 200. Example with counts 30, 80, 150 and 190: 30 fails with 190 (220) and joins
     * 150 (180); 80 fits with neither 190 nor 180; 180 does not fit with 190. The units are 80,
     * 30+150 and 190, and the final sort puts the two-key unit first, then 80, then 190. If
     * parsing fails, only units added to the result before the failure are returned.
     */
    private List<BandCacheUnit> splitBandUnits(JSONArray bandArray) {
        
        // A band of exactly 200 members stays in the merge pool and is not marked full.
        int maxBunchSize = 200;
        List<BandCacheUnit> bigBandMembersList = new ArrayList<BandCacheUnit>(30);
        List<BandCacheUnit> middleBandMembersList = new ArrayList<BandCacheUnit>(70);
        try {
            for (int i = 0; i < bandArray.length(); i++) {
                JSONObject band = bandArray.getJSONObject(i);
                String bandKey = JSONUtils.getString(band, "band_key");
                int memberCount = JSONUtils.getInt(band, "member_count");
                
                BandCacheUnit unit = new BandCacheUnit();
                unit.bandKeys.add(bandKey);
                unit.memberCount = memberCount;
                if (memberCount > maxBunchSize) {
                    unit.full = true;
                    // 200명 넘는 밴드는 별도의 리스트로 넣는다. 
                    bigBandMembersList.add(unit);
                } else {
                    middleBandMembersList.add(unit);
                }
            }
            /*
             * 멤버 수가 적은 밴드부터, 뒤쪽의 밴드와 합쳐서 200명을 넘지 않으면
             * 하나의 단위로 합친다.
             */
            
            // 앞에서부터 순서대로 돌면서 head와 tail을 합칠 수 있는지 확인한다.
            Collections.sort(middleBandMembersList, new MemberCountComparator());
            for (int head = 0; head < middleBandMembersList.size(); head++) {
                BandCacheUnit headBand = middleBandMembersList.get(head);
                // Tails are tried from the largest down to just after head, so head joins the
                // largest unit it fits into; merged tails grow and the list is not re-sorted.
                for (int tail = middleBandMembersList.size() - 1; tail > head; tail--) {
                    BandCacheUnit tailBand = middleBandMembersList.get(tail);
                    if (tailBand.memberCount + headBand.memberCount <= maxBunchSize) {
                        // 각각의 멤버수가 최대로 주어진 최대치를 넘지 않는 경우에만 합친다.
                        middleBandMembersList.set(head, null);
                        tailBand.bandKeys.addAll(headBand.bandKeys);
                        tailBand.memberCount += headBand.memberCount;
                        break;
                    }
                }
            }
            
            for (BandCacheUnit unit : middleBandMembersList) {
            	if (unit != null) {
            		bigBandMembersList.add(unit);
            	}
            }
            
            Collections.sort(bigBandMembersList, new CacheUnitComparator());
            
        } catch (Exception e) {
            logger.e(e);
            logger.e("json : %s", bandArray.toString());
        }
        logger.d("splitAsBandCacheUnit %s", bigBandMembersList);
        return bigBandMembersList;
    }
    
    /**
     * <pre>
     *  내부 bandMember DB에 밴드의 멤버목록을 갱신한다.
     * </pre>
     */
    private boolean saveMemberCaches(List<BandCacheUnit> bandBunch, long requestIntervalInMills) {
        // Sends one member request per unit in list order and sleeps after every unit, including
        // failed ones. It returns false as soon as the run is stopped or saveMembersOfBands
        // returns false.
        logger.d("saveMemberCache total bandBunch : %d", bandBunch.size());
        int idx = 0;
        for (BandCacheUnit bunch : bandBunch) {
            if (running == false) {
                return false;
            }
            logger.d("--------------------------------------------");
            logger.d("makeMemberCache idx : %d / %d ", ++idx, bandBunch.size());
            logger.d("--------------------------------------------");

            // All keys of the unit go in one request, so an error response applies to every band
            // in the unit.
            String requestUrl = BandProtocols.listBandMembers(bunch.bandKeys, bandManager.getStoredAccessToken());
            
            ApiResult result = new BandApiRest(requestUrl, bandManager.getStoredAccessToken(), bandManager.getUserKey()).doWork();
            
            if (result.isSuccess()) {
                if (!saveMembersOfBands(result.getResultData())) {
                    return false;
                }
            } else {
                logger.e("makeMemberCache error : %s", result.toString());

                // An invalid token ends the whole run through the exception from
                // handleAccessTokenExpired.
                if (result.isInvalidTokenError()) {
                	handleAccessTokenExpired();
                    this.failCount += 1;
                } else if (result.getResultCode() == BandConstants.ResultCode.INVALID_BAND_KEY.getNo() ||
                        result.getResultCode() == BandConstants.ResultCode.NOT_BAND_MEMBER.getNo()) {
                    // invalid bandkey 인지 확인한다. invalid bandkey이면 밴드를 삭제한다.
                    for (String bandKey : bunch.bandKeys) {
                        // An invalid-key or not-a-member response removes every band of the unit
                        // from the cache and is not counted in failCount.
                        cacheBo.deleteBandAndBandMembers(bandKey);
                    }
                } else {
                    // 그외 기타 에러인 경우
                    this.failCount += 1;
                }
            }
            
            try {
                // 요청 간격만큼 대기한다.
                Thread.sleep(requestIntervalInMills);
            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace; the loop continues with the next unit.
                e.printStackTrace();
            }
        }

        if (bandBunch.size() > 0) {
            // Dangling-member cleanup runs only after at least one unit and only when the loop was
            // not left early.
            cacheBo.deleteDanglingMembers();
        }
        return true;
    }
    
    /**
     * <pre>
     * list_members API로 받아온 member정보를 파싱해서 디비에 각 밴드의 멤버로서 갱신한다.
     * </pre>
     */
    private boolean saveMembersOfBands(JSONObject resultJson) {
        
        // Writes each member with one shared timestamp, then passes the same timestamp to
        // deleteBandMembers. Each band's expiry depends on its size: under 50 members 600 s, 50 to
        // 99 members 1200 s, 100 or more 1800 s, so 75 members expire at now + 1200.
        try {
            JSONArray membersOfBands = resultJson.getJSONArray("members_of_bands");
            
            // One timestamp, in seconds, covers the whole response, so every member write and
            // delete in this call uses the same value.
            long nowInSec = System.currentTimeMillis() / 1000;
            
            for (int i = 0; i < membersOfBands.length(); i++) {
                JSONObject band = membersOfBands.getJSONObject(i);
                String bandKey = band.getString("band_key");
                JSONArray members = band.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    // A stop is honoured between members, so a band can be left partly updated
                    // with its expiry unchanged.
                    if (running == false) {
                        return false;
                    }
                    JSONObject member = members.getJSONObject(j);
                    cacheBo.replaceBandMembers(bandKey, member, nowInSec);
                }
                cacheBo.deleteBandMembers(bandKey, nowInSec);
                // 멤버 목록이 갱신되었으므로, 유효하다는 것을 알린다.
                long expiryTerm = 600L;
                if (50 <= members.length() && members.length() < 100) {
                    // 멤버가 50~100명 사이인 밴드는 1200초의 유효기간
                    expiryTerm = 1200L;
                } else if (100 <= members.length()) {
                    // 멤버가 100명 이상인 밴드는 1800초의 유효기간
                    expiryTerm = 1800L;
                }
                cacheBo.updateBandsExpiredAt(bandKey, nowInSec + expiryTerm);
            }
            return true;
        } catch (Exception e) { 
            // A parse failure is counted, and the method still returns true, so the caller moves
            // on to the next unit.
            this.failCount += 1;
            logger.e(e);
        }
        return true;
    }
    
    /**
     * <pre>
     * 밴드 목록을 파싱해서 BandCacheUnit의 리스트로 만들어 리턴한다.
     * </pre>
     */
    private List<BandCacheUnit> parseBandUnits(JSONObject resultObj) {
        // Any failure, such as a missing bands array, logs the response indented by three spaces
        // where possible and yields an empty list, so makeInitCache requests no members.
        JSONArray bandJsonArr;
        List<BandCacheUnit> bandsList;
        try {
            bandJsonArr = resultObj.getJSONArray("bands");
            bandsList = splitBandUnits(bandJsonArr);
        } catch (Exception e) {
            try {
                logger.e(resultObj.toString(3));
            } catch (JSONException e1) {
                logger.e(resultObj.toString());
            }
            logger.e(e);
            bandsList = new ArrayList<BandCacheUnit>();
        }
        return bandsList;
    }
    
    public final boolean isLastRunSucceeded() {
        return this.succeeded;
    }
    
}

/*
 * A singleton that owns the signed-in user's database, the cached house and car lists, and the
 * current house and car selections. Login and logoff broadcasts reach AccountReceiver, which calls
 * open or close. open creates the database helper, marks it ready and starts loadUserData.
 * loadUserData is an RxJava chain on the io scheduler: it reads houses from the database,
 * refreshes them from the server, loads cars for the current house, then syncs the user profile,
 * and finishes on the main thread. Screens read copies of the lists and listen for the local
 * broadcasts sent after each change. The lists are guarded by locking on the list objects
 * themselves.
 */
package com.solvitor.smartzone.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.activity.SelectHouseActivity;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataManager {

	private static DataManager instance = null;

	/**
	 * Lazily builds the single instance from the application object. The constructor registers the
	 * account receiver, so the first call also starts listening for login and logoff.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			synchronized (DataManager.class) {
				if (instance == null) {
					instance = new DataManager(ZoneApp.getInstance());
				}
			}
		}
		return instance;
	}

	private static final String DB_NAME = "sz.db";

	private Context appContext;
	private AccountReceiver accountReceiver;
	private AccountDbHelper dbHelper = null;
	/**
	 * This is the open flag: isOpen, getReadableDb and getWritableDb all read it, and open and
	 * close flip it.
	 */
	private AtomicBoolean dbReady = new AtomicBoolean(false);
	/**
	 * Passed, together with pushSubscription, to JPushRegistrationReceiver.uploadJPushId as shared
	 * state across calls.
	 */
	private AtomicBoolean pushRegistered = new AtomicBoolean(false);
	private Subscription initSubscription;

	private Subscription carSubscription;
	private Subscription pushSubscription;
	private UserInfo userInfo;
	private ArrayList<House> houses;
	private ArrayList<Car> cars;
	private House currentHouse;
	private Car currentCar;

	private DataManager(Context context) {
		appContext = context.getApplicationContext();

		this.houses = new ArrayList<>();
		this.cars = new ArrayList<>();
		this.currentHouse = null;
		this.userInfo = null;

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.ACTION_LOGIN);
		filter.addAction(BroadcastActions.ACTION_LOGOFF);
		accountReceiver = new AccountReceiver();

		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(appContext);
		localBroadcastManager.registerReceiver(accountReceiver, filter);

		syncUserInfo();
	}

	public void open(String account){
		// A second login while already open is ignored, so the database and load chain are not
		// rebuilt. An empty account leaves the manager closed.
		if(isOpen() || TextUtils.isEmpty(account)){
			return;
		}

		synchronized (this){
			dbHelper = new AccountDbHelper(appContext, DB_NAME);
		}

		// The flag is set only after the helper exists, so on this path getReadableDb and
		// getWritableDb never see an open manager with a null helper.
		dbReady.set(true);
		loadUserData();

		String registrationID = JPushInterface.getRegistrationID(appContext);
		// The previous subscription and the flag are passed in, and the returned subscription
		// replaces the stored one.
		pushSubscription = JPushRegistrationReceiver.uploadJPushId(pushSubscription, pushRegistered,
				registrationID);
	}

	public void close(){
		if(!isOpen()){
			return;
		}

		// The load and car chains are unsubscribed before the helper is closed, so their
		// subscribers get no further events after logoff.
		CommonUtils.unsubscribeSafely(initSubscription);
		CommonUtils.unsubscribeSafely(carSubscription);
		dbReady.set(false);
		synchronized (this){
			if(dbHelper != null){
				dbHelper.close();
				dbHelper = null;
			}
		}

		synchronized (houses) {
			houses.clear();
		}
		synchronized (cars) {
			cars.clear();
		}
		// A later open rebuilds these fields in loadUserData.
		userInfo = null;
		currentHouse = null;
		currentCar = null;
	}

	public boolean isOpen(){
		return dbReady.get();
	}

	public void setCurrentHouse(String houseId) {
		// Does nothing before user data is loaded or when the same house is chosen again, so
		// re-selecting neither rebroadcasts nor reloads cars.
		if (userInfo == null || TextUtils.equals(userInfo.selectedHouse, houseId)) {
			return;
		}

		userInfo.selectedHouse = houseId;
		userInfo.save();

		synchronized (houses) {
			// If the id is not in the cached list, currentHouse becomes null, yet the selection is
			// still saved.
			currentHouse = findHouseInList(userInfo.selectedHouse, houses);
		}

		Intent intentChangeHouse = new Intent(BroadcastActions.ACTION_CHANGE_HOUSE);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentChangeHouse);

		// Cars belong to a house, so a house change reloads them. refreshCars does nothing when
		// the new house was not found.
		refreshCars();
	}

	public void setCurrentCar(String carNo) {
		if (userInfo == null || TextUtils.equals(userInfo.selectedCar, carNo)) {
			return;
		}

		userInfo.selectedCar = carNo;
		userInfo.save();

		synchronized (cars) {
			// Matches on both the car number and the selected house, so a number from another
			// house yields null.
			currentCar = findCarInList(carNo, userInfo.selectedHouse, cars);
		}

		Intent intentChangeCar = new Intent(BroadcastActions.ACTION_CHANGE_CAR);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentChangeCar);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public House getCurrentHouse() {
		return currentHouse;
	}

	public Car getCurrentCar() {
		return currentCar;
	}

	public String getCurrentHouseId() {
		return currentHouse != null ? currentHouse.mHouse : null;
	}

	public String getCurrentHouseQRCode() {
		return currentHouse != null ? currentHouse.mQRCode : null;
	}

	public boolean hasHouse(){
		return currentHouse != null;
	}

	public boolean hasCar(){
		return currentCar != null;
	}

	// the io thread refills the lists: the screens get a copy
	public ArrayList<House> getHouses() {
		synchronized (houses) {
			return new ArrayList<>(houses);
		}
	}

	public ArrayList<Car> getCars() {
		synchronized (cars) {
			return new ArrayList<>(cars);
		}
	}

	public void refreshCars() {
		// Without a current house, nothing is loaded and no broadcast is sent.
		if (currentHouse != null) {
			// Any car load still running is dropped first, so only the latest house's result
			// triggers ACTION_CHANGE_CAR.
			CommonUtils.unsubscribeSafely(carSubscription);
			carSubscription = loadCarsForHouse(currentHouse.mHouse)
					.subscribeOn(Schedulers.io())
					.subscribe(new Subscriber<Boolean>() {
						@Override
						public void onCompleted() {
							Intent intentUpdateCar = new Intent(BroadcastActions.ACTION_CHANGE_CAR);
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentUpdateCar);
						}

						@Override
						public void onError(Throwable e) {
							// Errors are only logged. The cached cars and current car keep
							// whatever the first step of loadCarsForHouse already set.
							DebugLog.debug(DebugLog.TAG_DB, "DataManager: postUpdateCarList error: ", e);
						}

						@Override
						public void onNext(Boolean value) {
							//NOP
						}
					});
		}
	}

	SQLiteDatabase getReadableDb(){
		// Returns null while closed, so callers must check for null.
		return !isOpen() ? null : dbHelper.getReadableDatabase();
	}

	SQLiteDatabase getWritableDb(){
		return !isOpen() ? null : dbHelper.getWritableDatabase();
	}

	private House findHouseById(String houseId) {
		return findHouseInList(houseId, houses);
	}

	public static House findHouseInList(String houseId, List<House> houses) {
		int i = indexOfHouse(houseId, houses);
		// A negative index means not found and maps to null.
		return i < 0 ? null : houses.get(i);
	}

	public static int indexOfHouse(String houseId, List<House> houses) {
		// A linear scan that returns the first match. A null list or id gives -1 rather than an
		// exception.
		if (houses != null && houseId != null) {
			for (int i = 0; i < houses.size(); i++) {
				if (houses.get(i).isSame(houseId)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static Car findCarInList(String carNo, String houseId, List<Car> carList) {
		int i = indexOfCar(carNo, houseId, carList);
		return i < 0 ? null : carList.get(i);
	}

	public static int indexOfCar(String carNo, String houseId, List<Car> cars) {
		// All three arguments must be non-null. A car is matched by number and house together, so
		// the same number under two houses is two entries.
		if (cars != null && carNo != null && houseId != null) {
			for (int i = 0; i < cars.size(); i++) {
				if (cars.get(i).isSame(carNo, houseId)) {
					return i;
				}
			}
		}
		return -1;
	}

	private void loadUserData() {
		CommonUtils.unsubscribeSafely(initSubscription);

		initSubscription =
				Observable.just(0)
						.concatMap(new Func1<Integer, Observable<Integer>>() {
							@Override
							public Observable<Integer> call(Integer integer) {
								// This first step shows the database copy of the houses before any
								// network call is made.
								ArrayList<House> houses_in_db = House.getHouseList();
								synchronized (houses) {
									DataManager.this.houses.clear();
									DataManager.this.houses.addAll(houses_in_db);
								}
								// Only the temporary list is cleared; its elements were already
								// copied into houses.
								houses_in_db.clear();

								DataManager.this.userInfo =
										UserInfo.findByPhone(AccountPrefs.getAccount());
								DataManager.this.currentHouse =
										DataManager.findHouseInList(userInfo.selectedHouse, houses);

								return Observable.just(0);
							}
						})
						.concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
							@Override
							public Observable<RemoteApi.Response> call(Integer ok) {
								String account = AccountPrefs.getAccount();
								RemoteApi.Params params = RequestBuilder.buildHouseListParams(
										AccountPrefs.getToken(),
										account);
								return ZoneApp.getInstance()
										.getRemoteApi()
										.postRequest(params)
										.retry(RemoteApi.RETRY_COUNT);
							}
						}).concatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
							@Override
							public Observable<Boolean> call(RemoteApi.Response response) {
								// On a failed or headless response, the database list stays in
								// place and only currentHouse is recomputed.
								if (response.head() != null && response.head().isRetOK()) {
									ArrayList<House> newHouses = ResponseParser.parseHouses(response);
									// Houses the server no longer returns are deleted from the
									// database before the cache is replaced. For example, database
									// houses A and B with a server reply of B and C deletes A; the
									// cache becomes B and C, which are then saved.
									for (House dbHouse : houses) {
										if (findHouseInList(dbHouse.mHouse, newHouses) == null) {
											dbHouse.deleteFromDB();
										}
									}
									synchronized (houses) {
										houses.clear();
										houses.addAll(newHouses);
									}
									House.saveListToDB(houses);
									newHouses.clear();
								}
								currentHouse = findHouseById(userInfo.selectedHouse);

								// With no current house, the car step is skipped by emitting true,
								// so the chain still reaches the user-info step.
								return currentHouse != null ?
										loadCarsForHouse(currentHouse.mHouse) : Observable.just(true);
							}
						}).concatMap(new Func1<Boolean, Observable<Boolean>>() {
							@Override
							public Observable<Boolean> call(Boolean ok) {
								// Runs after the car step, so onCompleted fires only after all
								// four steps succeed. An error in any step skips the rest and goes
								// to onError.
								return syncUserInfo();
							}
						})
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<Boolean>() {
							@Override
							public void onCompleted() {
								// When no saved house matches, the user is sent to house
								// selection. FLAG_ACTIVITY_NEW_TASK is required because the start
								// comes from the application context, and single-top avoids
								// stacking a second copy.
								if (currentHouse == null) {
									// launch selectHouse activity if currentHouse not exists
									Intent intent = new Intent(appContext, SelectHouseActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_SINGLE_TOP);
									CommonUtils.startActivitySafely(appContext, intent);
								}
								if (DebugLog.isDebuggable()) {
									String house = currentHouse != null ? currentHouse.toString() : null;
									String car = currentCar != null ? currentCar.toString() : null;
									if (DebugLog.isDebuggable()) {
										String msg = String.format("DataManager: initCurrentUserData: currentHouse: %s, currentCar: %s, userInfo: %s",
												house, car, userInfo.toString());
										DebugLog.debug(DebugLog.TAG_DB, msg);
									}
								}
								// Sent on every successful load, even when house selection was
								// just started.
								Intent intent = new Intent(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
							}

							@Override
							public void onError(Throwable e) {
								DebugLog.debug(DebugLog.TAG_DB, "DataManager: initCurrentUserDate error: ", e);

								// show error message if houses cannot be loaded from server
								if(houses.isEmpty()) {
									int errorType = NetworkErrors.classifyError(e);
									String msg = NetworkErrors.getErrorMessage(errorType);
									Resources res = appContext.getResources();
									String template = res.getString(R.string.get_house_error);
									Toast.makeText(appContext, String.format(template, msg),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onNext(Boolean value) {
								//NOP
							}
						});
	}

	private Observable<Boolean> syncUserInfo() {
		RemoteApi.Params params = RequestBuilder.buildUserInfoParams(
				AccountPrefs.getToken(),
				AccountPrefs.getAccount());
		return ZoneApp.getInstance()
				.getRemoteApi()
				.postRequest(params)
				.flatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(RemoteApi.Response response) {
						// The profile is saved and ACTION_UPDATE_USER_INFO sent only when the
						// response carries a non-empty photo URL. Either way the step emits true,
						// so the chain continues.
						if (response.head() != null && response.head().isRetOK()) {
							String photoUrl = ResponseParser.getPhoto(response);
							String name = ResponseParser.getName(response);
							if (!TextUtils.isEmpty(photoUrl)) {
								userInfo.avatar = photoUrl.trim();
								userInfo.name = name.trim();
								userInfo.save();

								Intent intent = new Intent(BroadcastActions.ACTION_UPDATE_USER_INFO);
								LocalBroadcastManager localBroadcastManager =
										LocalBroadcastManager.getInstance(appContext);
								localBroadcastManager.sendBroadcast(intent);
							}
						}
						return Observable.just(true);
					}
				});
	}

	private Observable<Boolean> loadCarsForHouse(final String houseId) {
		return Observable.just(houseId)
				.flatMap(new Func1<String, Observable<RemoteApi.Response>>() {
					@Override
					public Observable<RemoteApi.Response> call(String houseId_i) {
						Observable<RemoteApi.Response> carListObservable;
						if (houseId_i != null) {
							// The cached cars are first replaced from the database for this house,
							// so screens see stored cars before the server replies.
							ArrayList<Car> carList = Car.getCarList(houseId_i);
							synchronized (cars) {
								cars.clear();
								cars.addAll(carList);
							}
							carList.clear();

							// update current car
							if (userInfo.selectedCar == null) {
								if (!cars.isEmpty()) {
									// if no current-car found, choose the first car.
									currentCar = cars.get(0);
									userInfo.selectedCar = currentCar.mCarNo;
								}
							} else {
								currentCar = findCarInList(userInfo.selectedCar, userInfo.selectedHouse, cars);
							}

							RemoteApi.Params params = RequestBuilder.buildCarListParams(
									AccountPrefs.getToken(),
									AccountPrefs.getAccount(),
									houseId_i);
							carListObservable = ZoneApp.getInstance()
									.getRemoteApi()
									.postRequest(params);
						} else {
							carListObservable = Observable.just(null);
						}
						return carListObservable;
					}
				}).flatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(RemoteApi.Response response) {
						if (response.head() != null && response.head().isRetOK()) {
							ArrayList<Car> newCars = ResponseParser.parseCars(response);
							// Cars missing from the server reply are deleted from the database.
							// Each new car is then tagged with this house id before the cache is
							// replaced and saved.
							for (Car car : cars) {
								if (findCarInList(car.mCarNo, car.mHouse, newCars) == null) {
									car.deleteFromDB();
								}
							}
							for (Car car : newCars) {
								car.mHouse = houseId;
							}
							synchronized (cars) {
								cars.clear();
								cars.addAll(newCars);
							}
							Car.saveListToDB(cars);
							newCars.clear();
						}

						// Recomputed against the server list. If the saved car vanished, the first
						// car becomes current, its number goes into userInfo and ACTION_CHANGE_CAR
						// is sent. For example, saved car X with a reply of Y and Z picks Y.
						currentCar = findCarInList(userInfo.selectedCar, userInfo.selectedHouse, cars);
						if (currentCar == null && !cars.isEmpty()) {
							currentCar = cars.get(0);
							userInfo.selectedCar = currentCar.mCarNo;

							Intent intentChangeCar = new Intent(BroadcastActions.ACTION_CHANGE_CAR);
							LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentChangeCar);
						}
						return Observable.just(true);
					}
				});
	}

	private class AccountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(action, BroadcastActions.ACTION_LOGIN)) {
				// open ignores the call when already open, so repeated logins do not reload.
				DataManager.this.open(AccountPrefs.getAccount());
			} else if (TextUtils.equals(action, BroadcastActions.ACTION_LOGOFF)) {
				DataManager.this.close();
			}
		}
	}

}

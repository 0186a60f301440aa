/*
 * Shows one support-ticket conversation and lets the user either open a new ticket (topic, first
 * message, priority) or reply to an existing one. onCreateView picks where the ticket comes from:
 * either the constructor id with the topic stored in AppSettings, or a SupportTicket under the
 * "item" argument. loadTickets then fills the shared tickets list, and setupTicketList binds that
 * list to a TicketAdapter and hides the header. The send handlers choose createTicket or sendReply
 * from the list size and ticket ids; once a ticket is created here, ticketCreated and newTicketId
 * send later replies to it. Events on RxBus carrying an id and a topic go to applyArguments, which
 * appends that ticket's newest message.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import app.device.ResponseErrorHandler;
import app.ui.device.TicketAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.model.SupportTicket;
import com.project.xenotictracker.model.TicketListDetail;
import com.project.xenotictracker.model.TicketListDetailModel;
import com.project.xenotictracker.model.TicketResponseModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import bus.RxBus;

import java.util.ArrayList;
import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

public class AddTicketFragment extends Fragment {
    private View rootView;
    private EditText messageInput, topicInput;
    private ImageView enterButton;
    private RecyclerView ticketRecycler;
    private RelativeLayout headerLayout, parentLayout, parentEnterLayout;
    private Spinner typeSpinner;
    /**
     * Raw list shared with TicketAdapter. loadTickets and createTicket append to it directly,
     * while sendReply and applyArguments add through the adapter.
     */
    private List tickets;
    private TicketAdapter ticketAdapter;
    private Handler handler = new Handler();
    private DialogFragment progressDialog;
    private Call loadCall, createCall, replyCall;
    private LinearLayoutManager layoutManager;
    /**
     * priority 1 matches spinner position 0. userId stays -1 when no stored user exists.
     * replyTicketId is the ticket that replies go to, -1 while there is none, which is the value
     * the send button tests for. ticketId -1 means no ticket id was given, which the enter area
     * tests for.
     */
    private Integer priority = 1, userId = -1, replyTicketId = -1, ticketId = -1;
    private String topicText, messageText;
    private SupportTicket supportTicket;
    /**
     * Top of the window's content view. It is refreshed on every layout pass and used as the
     * threshold for detecting the soft keyboard.
     */
    private int contentTop = 0;
    private Boolean isNewTicket = false;
    private boolean hasLayoutListener = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set when the message field is touched and cleared by the layout listener once it scrolls, so
     * each touch causes at most one scroll to the newest message.
     */
    private Boolean scrollPending = false;
    /**
     * Set once createTicket's reply gives newTicketId. While it is true, sendReply posts to
     * newTicketId, the id the server returned for the created ticket, instead of the id loaded at
     * start.
     */
    private boolean ticketCreated = false;
    private Integer newTicketId;
    private Disposable busSubscription;

    public AddTicketFragment() {
    }

    /**
     * Opens the screen for a known ticket id. With isNewTicket true, onCreateView takes the
     * AppSettings path, which replaces the topic given here with the stored support topic.
     */
    public AddTicketFragment(Boolean isNewTicket, String topicText, Integer id) {
        this.isNewTicket = isNewTicket;
        this.ticketId = id;
        this.topicText = topicText;
    }

    /**
     * Rebuilds the list's layout manager on every call. When there is something to show, it
     * creates a fresh TicketAdapter over tickets, hides the header, marks the ticket read and
     * scrolls to the last message. It runs after every successful load or creation, so each call
     * replaces the previous adapter.
     */
    private void setupTicketList() {
        ticketRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        ticketRecycler.setLayoutManager(layoutManager);
        ticketRecycler.setItemAnimator(new DefaultItemAnimator());

        // Returns early, leaving the header visible and no adapter set, when there is no known
        // ticket id and no message yet and either no arguments or no SupportTicket. Example: a
        // fresh screen with no arguments, ticketId -1 and an empty list returns here.
        if ((getArguments() == null && ticketId <= 0 && tickets.size() <= 0) || (supportTicket == null && ticketId <= 0 && tickets.size() <= 0))
            return;

        headerLayout.setVisibility(View.GONE);
        ticketAdapter = new TicketAdapter(getActivity(), tickets);
        ticketRecycler.setAdapter(ticketAdapter);
        // A ticket opened from the list is marked read by its pk id; otherwise ticketId is used,
        // or the id of the ticket just created here.
        if (supportTicket != null)
            markTicketRead(supportTicket.getPkId());
        else
            markTicketRead(ticketCreated ? newTicketId : ticketId);
        ticketRecycler.scrollToPosition(tickets.size() - 1);
    }

    /**
     * Sends topic, message and priority for userId to create a ticket, showing a progress dialog
     * until a response or failure arrives.
     */
    private void createTicket() {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        createCall = ApiClient.getInstance().createTicket(userId, topicText, messageText, priority);
        createCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        // The response body is read as a JSON string and mapped to
                        // TicketResponseModel by Gson.
                        final TicketResponseModel ticketResponseModel = new Gson().fromJson((String) response.body(), TicketResponseModel.class);
                        newTicketId = ticketResponseModel.getTicket().getPkId();
                        // Set only once the ticket exists; sendReply reads it to switch its target
                        // to newTicketId.
                        ticketCreated = true;
                        // Copies each field of the returned ticket into a TicketListDetail and
                        // appends it to tickets. The following setupTicketList call then sees a
                        // non-empty list and binds the adapter.
                        tickets.add(new TicketListDetail(ticketResponseModel.getTicket().getPkId(), ticketResponseModel.getTicket().getTicketId(), ticketResponseModel.getTicket().getReplyId(),
                                ticketResponseModel.getTicket().getSender(), ticketResponseModel.getTicket().getReceipt(),
                                ticketResponseModel.getTicket().getIsSupport(), ticketResponseModel.getTicket().getStatusId(),
                                ticketResponseModel.getTicket().getSubject(), ticketResponseModel.getTicket().getMessage(),
                                ticketResponseModel.getTicket().getPriority(), ticketResponseModel.getTicket().getReplyFromAdmin(),
                                ticketResponseModel.getTicket().getIsDelete(), ticketResponseModel.getTicket().getIsEdit(),
                                ticketResponseModel.getTicket().getIsRead(), ticketResponseModel.getTicket().getCreated_at(), ticketResponseModel.getTicket().getUpdated_at()));

                        setupTicketList();
                        // Clears both the field and the cached text so the sent message is not
                        // sent again.
                        messageInput.setText("");
                        messageText = "";
                        headerLayout.setVisibility(View.GONE);
                    } else if (response.code() == 502) {
                        // Codes 502 and 400 both go to ResponseErrorHandler; any other non-200
                        // code shows the generic message from ErrorMessages.
                        ResponseErrorHandler.handle(response, getActivity());
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handle(response, getActivity());
                    } else {
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a reply with the given text for userId to replyTicketId and appends the returned
     * message to the conversation.
     */
    private void sendReply(String message) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        // After a ticket is created on this screen, replies go to the id the server returned for
        // it instead of the one loaded at start.
        if (ticketCreated)
            replyTicketId = newTicketId;
        replyCall = ApiClient.getInstance().replyTicket(
                userId, message,
                replyTicketId);
        replyCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        final TicketResponseModel ticketResponseModel = new Gson().fromJson((String) response.body(), TicketResponseModel.class);
                        // Added through ticketAdapter, which exists only after setupTicketList has
                        // passed its guard; the adapter holds the same tickets list.
                        ticketAdapter.add(new TicketListDetail(ticketResponseModel.getTicket().getPkId(), ticketResponseModel.getTicket().getTicketId(), ticketResponseModel.getTicket().getReplyId(),
                                ticketResponseModel.getTicket().getSender(), ticketResponseModel.getTicket().getReceipt(),
                                ticketResponseModel.getTicket().getIsSupport(), ticketResponseModel.getTicket().getStatusId(),
                                ticketResponseModel.getTicket().getSubject(), ticketResponseModel.getTicket().getMessage(),
                                ticketResponseModel.getTicket().getPriority(), ticketResponseModel.getTicket().getReplyFromAdmin(),
                                ticketResponseModel.getTicket().getIsDelete(), ticketResponseModel.getTicket().getIsEdit(),
                                ticketResponseModel.getTicket().getIsRead(), ticketResponseModel.getTicket().getCreated_at(), ticketResponseModel.getTicket().getUpdated_at()));
                        messageInput.setText("");
                        // Keeps the newest message, just added at the end, in view.
                        ticketRecycler.scrollToPosition(ticketAdapter.getItemCount() - 1);
                    } else if (response.code() == 502) {
                        ResponseErrorHandler.handle(response, getActivity());
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handle(response, getActivity());
                    } else {
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Tells the server the ticket was read. The request is fire-and-forget, and both callbacks
     * ignore the result.
     */
    private void markTicketRead(int ticket) {
        ApiClient.getInstance().markTicketRead(ticket).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    /**
     * Fetches every message of the ticket with this id (passed as a string), appends them to
     * tickets and binds the list through setupTicketList.
     */
    public void loadTickets(String ticketId) {
        // The wait text is resolved through getActivity() before the dialog is shown, so the
        // fragment must be attached when this runs.
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), getActivity().getResources().getString(StringRes.pls_wait));
        loadCall = ApiClient.getInstance().getTicketDetail(ticketId);
        loadCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A 200 appends all returned messages. A 204 means no messages: the empty list is
                // bound all the same, so replies have an adapter to show in. A 400 goes to
                // ResponseErrorHandler, and other codes do nothing visible.
                if (response.code() == 200) {
                    final TicketListDetailModel ticketResponseModel = new Gson().fromJson((String) response.body(), TicketListDetailModel.class);

                    for (TicketListDetail ticket : ticketResponseModel.getTickets()) {
                        tickets.add(ticket);
                    }
                    setupTicketList();
                } else if (response.code() == 204) {
                    setupTicketList();
                } else if (response.code() == 400) {
                    ResponseErrorHandler.handle(response, getActivity());
                }
                // Reached for every response code, so the dialog closes whatever the server
                // answered.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.Server_problem));
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles an RxBus event whose first element is a numeric ticket id and whose second is its
     * topic. It switches the reply target to that ticket and appends only its newest message.
     * Example: ["42", "Login"] sets ticketId and replyTicketId to 42, shows "Login" as the topic
     * and fetches ticket 42.
     */
    public void applyArguments(List<String> ticketInfo) {
        // Integer.valueOf throws NumberFormatException if the first element is not a whole number.
        ticketId = Integer.valueOf(ticketInfo.get(0));
        replyTicketId = ticketId;
        topicText = ticketInfo.get(1);
        topicInput.setText(topicText);
        loadCall = ApiClient.getInstance().getTicketDetail(ticketId.toString());
        loadCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    try {
                        final TicketListDetailModel ticketResponseModel = new Gson().fromJson((String) response.body(), TicketListDetailModel.class);
                        // Takes the last element of the returned list as the newest message. An
                        // empty list makes the index -1, and the exception is caught below, so
                        // nothing is added. ticketAdapter must already exist.
                        ticketAdapter.add(new TicketListDetail(ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getId(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getTicketId(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getReplyId(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getSender(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getReceipt(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getIsSupport(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getStatusId(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getSubject(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getMessage(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getPriority(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getReplyFromAdmin(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getIsDelete(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getIsEdit(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getIsRead(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getCreated_at(),
                                ticketResponseModel.getTickets().get(ticketResponseModel.getTickets().size() - 1).getUpdated_at()));
                        messageInput.setText("");
                        ticketRecycler.scrollToPosition(ticketAdapter.getItemCount() - 1);
                        // Once the message is shown, the ticket is marked read on the server.
                        markTicketRead(ticketId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 204) {
                } else if (response.code() == 400) {
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.Server_problem));
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inflates the layout, wires the views and listeners, decides which ticket to show and starts
     * its load. It runs on each view creation, so tickets starts empty each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_add_ticket, group, false);
        tickets = new ArrayList();
        // Recorded so that onPause and onDestroy only remove a listener that was actually added.
        hasLayoutListener = true;
        // Once the keyboard opens after the message field was touched, jump to the latest message
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Extra height the window root has beyond this fragment's view, which grows when
                // the keyboard shrinks the fragment. Example: a root of 1920 px and a fragment of
                // 1100 px give 820, which is above a content top of 72, so a pending scroll runs.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                contentTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
                if (heightDiff > contentTop) {
                    if (scrollPending) {
                        scrollPending = false;
                        try {
                            // ticketAdapter is still null before the first load completes. The
                            // resulting exception is ignored, and the pending flag has already
                            // been cleared.
                            ticketRecycler.scrollToPosition(ticketAdapter.getItemCount() - 1);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // userId comes from the first stored user record; with none it stays -1.
        if (!UserInfoModel.getAll(getActivity()).isEmpty())
            userId = UserInfoModel.getAll(getActivity()).get(0).getPkId();

        ticketRecycler = rootView.findViewById(IdRes.list);

        enterButton = rootView.findViewById(IdRes.enter);
        messageInput = rootView.findViewById(IdRes.text);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!scrollPending) {
                    scrollPending = true;
                }
                // Returning false lets the field still handle the touch, so focus and the keyboard
                // work as usual.
                return false;
            }
        });
        topicInput = rootView.findViewById(IdRes.name);
        headerLayout = rootView.findViewById(IdRes.header);
        parentLayout = rootView.findViewById(IdRes.parent);
        parentEnterLayout = rootView.findViewById(IdRes.parentEnter);
        typeSpinner = rootView.findViewById(IdRes.spinnerType);

        // Catches the NullPointerException thrown when the chosen path has no data, for example no
        // arguments or no "item" entry. The fields then keep their defaults, which puts the screen
        // in new-ticket mode.
        try {
            if (isNewTicket) {
                // Both the field and the stored AppSettings flag are cleared, so a later
                // recreation of this view takes the arguments branch instead.
                isNewTicket = false;
                AppSettings.setNewTicketFlag(getActivity(), false);

                // Replies for the passed ticket id go straight to it.
                replyTicketId = ticketId;
                topicText = AppSettings.getTicketTitle(getActivity());
                topicInput.setText(topicText);
                loadTickets(ticketId.toString());
            } else {
                // A SupportTicket serialized under "item" supplies the reply target, the topic and
                // the id to load.
                supportTicket = (SupportTicket) getArguments().getSerializable("item");
                replyTicketId = supportTicket.getPkId();
                topicText = supportTicket.getSubject();
                topicInput.setText(topicText);
                loadTickets(supportTicket.getPkId().toString());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The send button acts after a 150 ms delay and only with a connection; an empty message
        // shows a toast. With no messages yet and no ticket to reply to (replyTicketId -1), it needs
        // a topic and creates a ticket; otherwise it replies. Example: an existing ticket 42 whose
        // load returned 204 has an empty list but replyTicketId 42, so it replies.
        enterButton.setOnClickListener(v -> handler.postDelayed(() -> {
            if (NetworkUtils.isOnline(getContext())) {
                if (TextUtils.isEmpty(messageInput.getText().toString())) {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_message_text));
                    return;
                } else {
                    messageText = messageInput.getText().toString();
                    if (tickets.size() == 0) {
                        if (replyTicketId == -1) {
                            if (!TextUtils.isEmpty(topicInput.getText().toString())) {
                                topicText = topicInput.getText().toString();
                                createTicket();
                            } else {
                                ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_support_topic));
                            }
                        } else {
                            sendReply(messageText);
                        }

                    } else {
                        sendReply(messageText);
                    }
                }
            } else
                ToastUtils.show(getContext(), getActivity().getResources().getString(StringRes.error_failur_retrofit));
        }, 150));

        // The enter area skips the connection check and decides from supportTicket and ticketId
        // rather than from the list size. With neither set and no ticket created here yet, it
        // creates a ticket once a topic is given; otherwise it replies.
        parentEnterLayout.setOnClickListener(v -> handler.postDelayed(() -> {
            if (TextUtils.isEmpty(messageInput.getText().toString())) {
                ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_message_text));
                return;
            } else {
                messageText = messageInput.getText().toString();
                if (supportTicket == null && ticketId == -1 && !ticketCreated) {
                    if (!TextUtils.isEmpty(topicInput.getText().toString())) {
                        topicText = topicInput.getText().toString();
                    } else if (ticketId <= 0) {
                        ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_support_topic));
                        return;
                    }

                    createTicket();

                } else {
                    sendReply(messageText);
                }
            }
        }, 150));

        // The order fixes the priority mapping: emergency, important and normal sit at positions 0
        // to 2.
        String[] items = new String[]{getActivity().getResources().getString(StringRes.emergency), getActivity().getResources().getString(StringRes.important), getActivity().getResources().getString(StringRes.normal)};
        ArrayAdapter adapter;
        // Sets right-to-left text for the "fa" and "ar" language settings and left-to-right
        // otherwise, for both the closed spinner and its drop-down rows. The casts assume each row
        // layout's root is a TextView.
        adapter = new ArrayAdapter(getActivity(), LayoutRes.row_spn, items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) view).setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);
        typeSpinner.setAdapter(adapter);
        // Example: choosing normal at position 2 sets priority 3, which is sent with the next
        // createTicket.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Priority values are 1-based
                    priority = position + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Every bus event is handled as a List<String> of ticket id and topic and passed to
        // applyArguments on the main thread. The Disposable given to onSubscribe is kept, so
        // onDestroyView ends the subscription with the view.
        RxBus.getInstance().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<String>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                        busSubscription = subscription;
                    }

                    @Override
                    public void onNext(List<String> item) {
                        applyArguments(item);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

        return rootView;
    }

    /**
     * Removes the layout listener if one was added and clears ticketCreated, so sendReply stops
     * targeting newTicketId.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasLayoutListener)
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

        ticketCreated = false;
    }

    @Override
    public void onDestroyView() {
        if (busSubscription != null)
            busSubscription.dispose();
        super.onDestroyView();
    }

    /**
     * Cancels any load, create or reply request still in flight before the fragment detaches.
     */
    @Override
    public void onDetach() {
        if (loadCall != null)
            loadCall.cancel();

        if (createCall != null)
            createCall.cancel();

        if (replyCall != null)
            replyCall.cancel();
        super.onDetach();
    }

    /**
     * Stops keyboard detection while the fragment is paused.
     */
    @Override
    public void onPause() {
        if (hasLayoutListener)
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onPause();
    }

    /**
     * Starts keyboard detection again, once, after onPause stopped it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasLayoutListener) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
}

/*
 * The user's support tickets (drawer "Support"). It loads the list with getTicketList and shows
 * each ticket's subject and state; choosing one opens AddTicketFragment with it under "item", and
 * the new-ticket button opens AddTicketFragment empty. It records its class name as the current
 * screen, so the main screen's guide link sends showTicketGuide(8), which shows this screen's guide.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.SupportTicket;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.ErrorMessages;
import bus.RxBus;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import res.GuideHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * The list rows and the tickets field share one order, so a row's position is also its index in
 * tickets. The guide subscription lives from onCreateView until onDestroyView.
 */
public class TicketListFragment extends Fragment {
    /** Value of RxBus.showTicketGuide that asks this screen for its guide. */
    private static final int TICKET_GUIDE = 8;

    private ListView listView;
    private TextView emptyText;
    private Button newTicketButton;
    /**
     * Kept as one instance for the fragment's life; showTickets refills it in place, so the click
     * listener always reads the current list.
     */
    private final List<SupportTicket> tickets = new ArrayList<>();
    private Disposable guideSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_list, container, false);
        // Set each time the view is created; onDestroyView resets it to "first".
        AppSettings.setCurrentFragment(getActivity(), TicketListFragment.class.getName());
        listView = view.findViewById(R.id.ticket_list);
        emptyText = view.findViewById(R.id.ticket_empty);
        newTicketButton = view.findViewById(R.id.btn_new_ticket);

        listView.setOnItemClickListener((parent, row, position, id) -> {
            Bundle bundle = new Bundle();
            // Picks the ticket by row position, which works because the rows were built from
            // tickets in the same order.
            bundle.putSerializable("item", tickets.get(position));
            ((MainActivity) getActivity()).showFragment(true, new AddTicketFragment(), bundle, true, 1, getString(R.string.add_ticket_fm));
        });
        // A null bundle gives AddTicketFragment no "item", so it opens as an empty new ticket.
        newTicketButton.setOnClickListener(v ->
                ((MainActivity) getActivity()).showFragment(true, new AddTicketFragment(), null, true, 1, getString(R.string.add_ticket_fm)));

        // Delivered on the main thread because showGuide touches views.
        guideSubscription = RxBus.getInstance().guideEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    // Integer.valueOf(8).equals(value) is false for null or any other value, so
                    // only event 8 shows the guide.
                    if (Integer.valueOf(TICKET_GUIDE).equals(value))
                        showGuide();
                });

        // Reloads the list every time the view is recreated.
        loadTickets();
        return view;
    }

    private void loadTickets() {
        // Uses the first stored user record, so at least one must exist; get(0) on an empty list
        // throws.
        Integer userId = UserInfoModel.getAll(getActivity()).get(0).getPkId();
        ApiClient.getInstance().getTicketList(userId).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The answer can arrive after the fragment has left its activity; returning here
                // skips all UI work.
                if (getActivity() == null)
                    return;
                if (response.code() == 200) {
                    // {"tickets": [...]}
                    TicketList list = new Gson().fromJson((String) response.body(), TicketList.class);
                    // A 200 body is a JSON string that Gson maps onto TicketList.
                    showTickets(list.tickets);
                } else if (response.code() == 204) {
                    // 204 means no content; an empty list makes the empty text visible.
                    showTickets(new ArrayList<>());
                } else {
                    // Any other status shows the generic message for an empty key.
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.Server_problem));
            }
        });
    }

    /** The /api/getTicketList answer. */
    private static class TicketList {
        /**
         * The field name must stay "tickets" to match the JSON key Gson reads.
         */
        List<SupportTicket> tickets;
    }

    private void showTickets(List<SupportTicket> list) {
        // Cleared and refilled rather than replaced, so the click listener's reference stays
        // valid.
        tickets.clear();
        tickets.addAll(list);
        List<String> rows = new ArrayList<>();
        // Each row is "subject\nstate"; for example, subject "GPS" with status 2 gives "GPS" plus
        // a new line and the answered text.
        for (SupportTicket ticket : tickets)
            rows.add(ticket.getSubject() + "\n" + statusText(ticket.getStatusId()));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_ticket_list, rows));
        // The empty text shows exactly when the list has no tickets.
        emptyText.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** statusId 1 waits for support, 2 has support's answer, 3 is closed. */
    private String statusText(Integer statusId) {
        // A null or unknown id (0, 4, …) falls through to the open state.
        if (statusId != null && statusId == 2)
            return getString(R.string.ticket_state_answered);
        if (statusId != null && statusId == 3)
            return getString(R.string.ticket_state_closed);
        return getString(R.string.ticket_state_open);
    }

    private void showGuide() {
        if (getActivity() == null)
            return;
        // The guide points at the new-ticket button; neither listener does anything.
        GuideHelper.show(getActivity(), newTicketButton,
                getString(R.string.guide_ticket_title),
                getString(R.string.guide_ticket_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });
    }

    @Override
    public void onDestroyView() {
        // Stops bus events from reaching a view that no longer exists.
        if (guideSubscription != null)
            guideSubscription.dispose();
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }
}

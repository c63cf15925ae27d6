package br.tv.ole.core_view.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Classe responsável pela criação de cada um dos itens/registros do Grid de mensagens
 */
public final class MessagesGridAdapter extends BaseAdapter {

    /**
     * Created on the thread that builds the adapter and bound to that thread's Looper. update()
     * posts through it, so the list swap, the count update and notifyDataSetChanged all run there.
     */
    private final Handler handler = new Handler();                          // Handler
    private final FragmentVideo fragmentVideo;                              // FragmentVideo
    private final SimpleDateFormat fullDateFormat;                          // Formatador de data
    private List<Message> messages;                                         // Lista de mensagens

    /**
     * Construtor da classe
     *
     * @param fragmentVideo é o fragment principal da aplicação
     */
    public MessagesGridAdapter(FragmentVideo fragmentVideo) {
        this.fragmentVideo = fragmentVideo;
        // Formato da data
        fullDateFormat = new SimpleDateFormat(fragmentVideo.getString(R.string.full_date_format), Locale.getDefault());
        // Obtemos a lista de mensagens
        this.messages = fragmentVideo.getMainActivity().getMessageLoader().getMessageList();
        // Atualizamos o total de mensagens
        fragmentVideo.updateMessageCount(messages.size());
    }

    /**
     * Método responsável por atualizar a lista de mensagens já apresentada no grid
     */
    public void update() {
        // Anotamos a atualização na fila de execução
        handler.post(() -> {
            // Obtemos a lista de mensagens
            this.messages = fragmentVideo.getMainActivity().getMessageLoader().getMessageList();
            // Atualizamos o total de mensagens
            fragmentVideo.updateMessageCount(messages.size());
            // Notificamos da mudança
            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        // Cálculo do tamanho da lista
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        // Positions past the end return null instead of throwing. getView has no such guard and
        // indexes the list directly.
        if (position < messages.size()) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell messages apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Obtemos a mensagem referente ao item
        Message message = messages.get(position);
        // Recycled views are reused as they are, and every field below is rewritten on each call.
        // That keeps a previous message's title, date or unread icon from carrying over.
        if (view == null) {
            // Carregamos o layout do item
            view = fragmentVideo.getLayoutInflater().inflate(R.layout.item_message, parent, false);
        }
        // Associamos o ítem (message) à view
        view.setTag(message);
        // Obtemos a referência aos componentes
        ImageView messageIcon = view.findViewById(R.id.messageIcon);
        TextView messageTitle = view.findViewById(R.id.messageTitle);
        TextView messageSent = view.findViewById(R.id.messageSent);
        // Data de envio da mensagem, com a primeira letra maiúscula
        String sent = fullDateFormat.format(new Date(message.getSent()));
        // The formatted date must have at least one character, or substring(0, 1) throws. Only the
        // first character is upper-cased, so the rest keeps the locale's casing.
        sent = sent.substring(0, 1).toUpperCase() + sent.substring(1);
        // Configuramos os componentes
        messageTitle.setText(message.getTitle());
        messageSent.setText(sent);
        // Exibimos ou não o ícone indicando que a mensagem não foi lida
        messageIcon.setVisibility(message.getRead() > 0 ? View.GONE : View.VISIBLE);
        // Devolvemos a view configurada
        return view;
    }

}

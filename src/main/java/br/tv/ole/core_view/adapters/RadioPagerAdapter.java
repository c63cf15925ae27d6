package br.tv.ole.core_view.adapters;

import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentEpg;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Classe responsável por controlar o ViewPager com as páginas das rádios
 */
public class RadioPagerAdapter extends RecyclerView.Adapter<RadioPagerAdapter.RadioPagerViewHolder> {

    /**
     * Bound to the Looper of the constructing thread. Channel list updates and focus requests are
     * queued here, so they run after the current callback or layout pass.
     */
    private final Handler handler = new Handler();                      // Handler da classe
    private FragmentEpg fragmentEpg;                                    // Referência para o FragmentEpg
    private ViewPager2 radioPager;                                      // Referência para o viewpager
    /**
     * Always at least 1, because it is used as a modulus in bind and selectItem. Each page holds
     * six channels: 13 channels give 3 pages. goToFirstRadio picks a position divisible by pages
     * near the middle of the virtual range. With 2 pages: (2147483646 / 2 / 2) * 2 = 1073741822,
     * which is page 0.
     */
    private int pages = 1;                                              // Total de páginas
    /**
     * -1 means no row is waiting for focus. The keys set 0 or 5 and goToFirstRadio sets 0 before
     * jumping pages. The value is consumed once the holder for the settled position is found.
     */
    private int selectChannelItem = -1;                                 // Radio item selecionado
    private final List<Channel> radioList = new ArrayList<>();          // Lista de emissoras
    /**
     * Maps adapter position to the holder currently bound there. Filled in bind and removed in
     * onViewRecycled, it locates a page for focus and lets status icons update on every bound
     * page.
     */
    private final TreeMap<Integer, RadioPagerViewHolder> viewHolders =  // ViewHolders
            new TreeMap<>();                                            // Key é "position"

    // Controle do status da rádio do player
    private boolean isBuffering = true;                                 // É verdadeiro caso a rádio esteja no buffering
    /**
     * Read again in bind, so pages bound after a status change show the same playing, buffering or
     * stopped state.
     */
    private Channel currentChannel = null;                              // Caso algo esteja tocando, guarda a referência

    /**
     * Listener que tratará os eventos de mudança de página no ViewPager, focando
     * o item pendente na página para a qual se rolou
     */
    private final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A pixel offset of 0 means the pager has settled exactly on a
            // page. Focus is posted so it runs after this callback returns.
            if (positionOffsetPixels == 0) {
                Log.i("RadioPagerAdapter", "onPageScrolled(" + position + ", " + positionOffset + ", " + positionOffsetPixels + ")");
                handler.post(() -> selectItem(position));
            }
        }
    };

    /**
     * Construtor da classe
     *
     * @param fragmentEpg a referência para o FragmentEpg
     * @param radioPager a referênica para o viewpager
     */
    public RadioPagerAdapter(FragmentEpg fragmentEpg, ViewPager2 radioPager) {
        this.fragmentEpg = fragmentEpg;
        this.radioPager = radioPager;
        // unload() unregisters this callback and nulls the fragment and pager references. After
        // unload the adapter cannot handle keys, focus or status changes.
        radioPager.registerOnPageChangeCallback(callback);
    }

    /**
     * Método responsável por remover o callback do viewpager de rádios
     */
    public void unload() {
        // Limpamos os holders
        viewHolders.clear();
        // Limpamos a lista de canais
        radioList.clear();
        // Desregistramos o listener
        radioPager.unregisterOnPageChangeCallback(callback);
        // Limpamos a referência para a página de EPG
        this.fragmentEpg = null;
        // Limpamos a referência para o View Pager
        this.radioPager = null;
    }

    @NonNull
    @Override
    public RadioPagerAdapter.RadioPagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The page root is itself the row container. Child index 0..5 is the row number stored in
        // each ItemRadio.
        LinearLayout pageLayout = new LinearLayout(parent.getContext());
        pageLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setSoundEffectsEnabled(false);
        // The weight sum matches the six rows each page always holds.
        pageLayout.setWeightSum(6F);
        return new RadioPagerViewHolder(this, pageLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull RadioPagerAdapter.RadioPagerViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public void onViewRecycled(@NonNull RadioPagerAdapter.RadioPagerViewHolder holder) {
        Log.i("RadioPagerAdapter", "onViewRecycled(" + holder.position + ")");
        synchronized (viewHolders) {
            // Removing the recycled holder keeps status updates and focus requests from touching
            // views that are about to show another position.
            viewHolders.remove(holder.position);
        }
    }

    @Override
    public int getItemCount() {
        // Cálculo do tamanho da lista
        synchronized (radioList) {
            if (radioList.size() > 1) {
                // With more than one channel the pager gets a huge virtual count, so paging
                // appears endless in both directions. The count is the largest multiple of the
                // channel count not above Integer.MAX_VALUE. With 4 channels: 2147483647 % 4 = 3,
                // giving 2147483644. With 0 or 1 channel there is a single page.
                return Integer.MAX_VALUE - Integer.MAX_VALUE % radioList.size();
            } else {
                return 1;
            }
        }
    }

    /**
     * Método onde configuramos o recycler/viewpager para que ele comece do item 0 da primeira
     * página
     */
    public void goToFirstRadio() {
        // Número de páginas
        int pageCount = pages;
        // Posição próxima ao centro da lista (virtual), alinhada à primeira página
        // A single page has no virtual list, so its only position is 0.
        int position = getItemCount() > 1 ? ((Integer.MAX_VALUE - Integer.MAX_VALUE % pageCount) / pageCount / 2) * pageCount : 0;
        // Configuramos o item que deve ser focado quando o ViewPager terminar de pular para
        // o início
        this.selectChannelItem = 0;
        // Verificamos se já estamos no centro
        // Porque caso estejamos, nenhum scroll será efetuado e o handler não
        // fará o trabalho direito...
        if (radioPager.getCurrentItem() == position) {
            // Focamos o item diretamente
            selectItem(position);
        } else {
            // Fazemos o ViewPager pular...
            radioPager.setCurrentItem(position, false);
        }
    }

    /**
     * Método responsável por focar (manualmente) um item de uma página
     *
     * @param position é a posição da página com o item que deve ter foco
     */
    private void selectItem(int position) {
        Log.i("RadioPagerAdapter", "selectItem(" + position + "): " + (position % pages));
        if (selectChannelItem >= 0) {
            RadioPagerViewHolder viewHolder;
            synchronized (viewHolders) {
                viewHolder = viewHolders.get(position);
            }
            Log.i("RadioPagerAdapter", "selectItem(" + viewHolder + ")");
            // If the holder for this position is not bound yet, the pending row stays set and is
            // focused on a later settle.
            if (viewHolder != null) {
                if (selectChannelItem >= 0) {
                    // selectChannelItem is 0 or 5 here, always a valid row of the six children.
                    viewHolder.radioChannelsContainer.getChildAt(selectChannelItem).requestFocus();
                }
                selectChannelItem = -1;
            }
        }
    }

    /**
     * Método onde recebemos a notificação de que a lista de emissoras de rádio disponíveis foi atualizada
     *
     * @param channels é a lista de canais que foi atualizada
     */
    public void onChannelListUpdated(List<Channel> channels){
        // Encaminhamos a atualização para a fila do handler
        handler.post(() -> {
            radioList.clear();
            radioList.addAll(channels);
            // Dividing by 6d avoids integer division before ceil. An empty list still yields 1
            // page, so the modulus never becomes zero.
            pages = Math.max((int) Math.ceil(radioList.size() / 6d), 1);
            // Rebinds every page, so each slot's ItemRadio.channel and its status icon follow the
            // new list.
            notifyDataSetChanged();
        });
    }

    /**
     * Método responsável por obter o dado da rádio (canal) para os parâmetros do grid atual
     *
     * @param position é o item que se está buscando
     * @return o dado do canal para a apresentação desejada
     */
    private Channel getChannel(int position) {
        synchronized (radioList) {
            // Obtemos (de forma segura) o canal
            if (radioList.size() > position) {
                // Positions past the list return null, which fills the trailing slots of the last
                // page with empty items.
                return radioList.get(position);
            } else {
                return null;
            }
        }
    }
    /**
     * Método responsável por alterar a imagem da barra de progresso presente na tela do
     * app pelas "barrinhas"
     */
    private void setChannelPlaying(View view) {
        // Obtemos o padding do elemento
        int padding = fragmentEpg.getFragmentVideo().getResources().getDimensionPixelOffset(R.dimen.epgChannelPanePadding);
        // Novos parâmetros de layout para o ícone
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Definimos o padding do view como as margens
        params.setMargins(padding, padding, padding, padding);
        // Criamos a imagem
        ImageView imageView = new ImageView(view.getContext());
        imageView.setLayoutParams(params);
        imageView.setId(R.id.radioBars);
        imageView.setBackgroundResource(R.drawable.radio_bars);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        ((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
        ((RelativeLayout) view.findViewById(R.id.statusContainer)).addView(imageView);
        ((AnimationDrawable) imageView.getBackground()).start();
    }

    /**
     * Método responsável por alterar a imagem da barra de progresso presente na tela do
     * app pelo "buffering"
     */
    private void setChannelBuffering(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams. WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Layout params
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // View
        ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.setId(R.id.seekBar);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        // Adicionamos ao View
        ((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
        ((RelativeLayout) view.findViewById(R.id.statusContainer)).addView(progressBar);
    }

    /**
     * Método responsável por remover o indicador de status do item quando o canal
     * não está tocando
     */
    private void setChannelStopped(View view) {
        ((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
    }

    /**
     * Método utilizado para notificar o application de que um canal de rádio começou a ser carregado
     *
     * @param channel é o canal de rádio que está carregando
     */
    public void notifyRadioChannelStarted(Channel channel) {
        synchronized (viewHolders) {
            this.currentChannel = channel;
            // Stored before the loop so pages bound later show buffering for this channel too.
            this.isBuffering = true;
            for (RadioPagerViewHolder holder : viewHolders.values()) {
                for (int index = 0; index < FragmentEpg.ITEMS_PER_PAGE; index++) {
                    View view = holder.radioChannelsContainer.getChildAt(index);
                    // Every child's tag is an ItemRadio set in the holder constructor. Empty slots
                    // have a null channel, so only the channel argument is dereferenced here, and
                    // it must not be null.
                    if (channel.equals(((ItemRadio) view.getTag()).channel)) {
                        setChannelBuffering(view);
                    }
                }
            }
        }
    }

    /**
     * Método utilizado para notificar o application de que um canal de rádio mudou de status
     * entre "BUFFERING" e "TOCANDO"
     *
     * @param channel é o canal de rádio que está carregando
     * @param isBuffering indica se o canal está no buffering
     */
    public void notifyRadioChannelBuffering(Channel channel, boolean isBuffering) {
        synchronized (viewHolders) {
            this.currentChannel = channel;
            this.isBuffering = isBuffering;
            for (RadioPagerViewHolder holder : viewHolders.values()) {
                for (int index = 0; index < FragmentEpg.ITEMS_PER_PAGE; index++) {
                    View view = holder.radioChannelsContainer.getChildAt(index);
                    if (channel.equals(((ItemRadio) view.getTag()).channel)) {
                        if (isBuffering) {
                            setChannelBuffering(view);
                        } else {
                            setChannelPlaying(view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Método utilizado para notificar o application de que um canal de rádio parou
     * de tocar e que deve remover o indicador de status
     */
    public void notifyRadioChannelStopped(Channel channel) {
        synchronized (viewHolders) {
            // A null currentChannel makes every later bind show the stopped state.
            this.currentChannel = null;
            this.isBuffering = true;
            for (RadioPagerViewHolder holder : viewHolders.values()) {
                for (int index = 0; index < FragmentEpg.ITEMS_PER_PAGE; index++) {
                    View view = holder.radioChannelsContainer.getChildAt(index);
                    if (channel.equals(((ItemRadio) view.getTag()).channel)) {
                        setChannelStopped(view);
                    }
                }
            }
        }
    }

    /**
     * Classe que guarda a linha e o canal de cada item de rádio
     */
    private static class ItemRadio {
        private final int line;
        /**
         * Rewritten on every bind. It is null for slots beyond the end of the channel list, and
         * clicks on those slots are ignored.
         */
        private Channel channel;
        private ItemRadio(int line) {
            this.line = line;
        }
    }

    /**
     * Holds one page of six fixed rows. bind maps position to page = position % pages and fills
     * rows with channels page * 6 + row. With 2 pages, position 1073741823 is page 1, showing
     * channels 6..11.
     */
    static class RadioPagerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnKeyListener {

        // Controle interno da página
        private final RadioPagerAdapter radioPagerAdapter;
        private final LinearLayout radioChannelsContainer;
        /**
         * -1 until the first bind. After that it is the adapter position used as the viewHolders
         * key.
         */
        private int position = -1;

        /**
         * Construtor privado da classe
         *
         * @param radioPagerAdapter é o adaptador dono deste holder
         * @param itemView é o container dos itens de rádio da página
         */
        private RadioPagerViewHolder(RadioPagerAdapter radioPagerAdapter, LinearLayout itemView) {
            super(itemView);
            // Anotamos a referência do RadioPagerAdapter
            this.radioPagerAdapter = radioPagerAdapter;
            this.radioChannelsContainer = itemView;
            // Construímos os ítems da tela
            for (int indexRadio = 0; indexRadio < FragmentEpg.ITEMS_PER_PAGE; indexRadio++) {
                // Carregamos o layout dos ítens
                RelativeLayout view = (RelativeLayout) LayoutInflater.from(
                        radioChannelsContainer.getContext()).inflate(R.layout.item_radio, radioChannelsContainer, false);
                // Anotamos a linha
                view.setTag(new ItemRadio(indexRadio));
                // Registramos listeners
                view.setOnClickListener(this);
                view.setOnKeyListener(this);
                // Adiconamos ao container
                radioChannelsContainer.addView(view);
            }
        }

        /**
         * Método onde preenchemos os quadros de cada página com os canais de acordo
         * com a posição
         *
         * @param position é o indicador de página que se está obtendo
         */
        private void bind(int position) {
            // Número da página atual (com base no número total de páginas)
            int page = position % radioPagerAdapter.pages;
            // Anotamos o número de "position"
            this.position = position;
            // Salvamos o ViewHolder na variável auxiliar
            radioPagerAdapter.viewHolders.put(position, this);
            // Percorre todos os itens da página
            for (int index = 0; index < FragmentEpg.ITEMS_PER_PAGE; index++) {
                // Obtemos a referência do ítem do canal
                RelativeLayout item = (RelativeLayout) radioChannelsContainer.getChildAt(index);
                // Obtem o canal
                Channel channel = radioPagerAdapter.getChannel((page * FragmentEpg.ITEMS_PER_PAGE) + index);
                // Anotamos o canal dentro de cada item
                ((ItemRadio) item.getTag()).channel = channel;
                // O canal é nulo??
                if (channel == null) {
                    // Ocultamos o logo do canal
                    item.findViewById(R.id.radioChannelLogo).setVisibility(View.GONE);
                    // Atualizando a imagem do canal
                    ((ImageView) item.findViewById(R.id.radioChannelLogo)).setImageBitmap(null);
                    // Número da rádio
                    ((TextView) item.findViewById(R.id.radioChannelNumber)).setText("");
                    // Nome da rádio
                    ((TextView) item.findViewById(R.id.radioChannelName)).setText("");
                    // Atualiza o ícone de status
                    this.radioPagerAdapter.setChannelStopped(item);
                } else {
                    // Mostramos o logo do canal
                    item.findViewById(R.id.radioChannelLogo).setVisibility(View.VISIBLE);
                    // Número da rádio
                    ((TextView) item.findViewById(R.id.radioChannelNumber)).setText(channel.getNumber());
                    // Nome da rádio
                    ((TextView) item.findViewById(R.id.radioChannelName)).setText(channel.getName());
                    // Obtemos a URL do ícone do canal
                    String iconUrl = channel.getIconUrl();
                    // A null URL falls back to the bundled channel icon. Otherwise Glide loads the
                    // logo into the view.
                    if (iconUrl != null) {
                        // Atualizando a imagem do canal
                        Glide.with(item.findViewById(R.id.radioChannelLogo).getContext())
                                .load(iconUrl)
                                .into((ImageView) item.findViewById(R.id.radioChannelLogo));
                    } else {
                        // A logo still loading for the item's earlier channel is dropped first
                        Glide.with(item.findViewById(R.id.radioChannelLogo).getContext())
                                .clear((ImageView) item.findViewById(R.id.radioChannelLogo));
                        // Atualizando a imagem do canal
                        ((ImageView) item.findViewById(R.id.radioChannelLogo))
                                .setImageBitmap(BitmapFactory.decodeResource(this.radioPagerAdapter.fragmentEpg.getResources(),
                                        R.drawable.icon_channel));
                    }
                    // O canal atual está tocando?
                    if (channel.equals(radioPagerAdapter.currentChannel)) {
                        // Atualiza o ícone de status
                        if (this.radioPagerAdapter.isBuffering) {
                            this.radioPagerAdapter.setChannelBuffering(item);
                        } else {
                            this.radioPagerAdapter.setChannelPlaying(item);
                        }
                    } else {
                        // Atualiza o ícone de status
                        this.radioPagerAdapter.setChannelStopped(item);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            Channel channel = ((ItemRadio) view.getTag()).channel;
            if (channel != null) {
                // Alternamos a reprodução do canal
                this.radioPagerAdapter.fragmentEpg.getFragmentVideo()
                        .getMediaPlayer().toggleFullStop(channel);
            }
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Handling only key-down moves focus once per press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (((ItemRadio)view.getTag()).line == 0) {
                            // Up on the first row jumps to the previous page without animation.
                            // The page-change callback then focuses its last row.
                            this.radioPagerAdapter.selectChannelItem = 5;
                            // Pulamos para a página anterior
                            this.radioPagerAdapter.radioPager.setCurrentItem(
                                    this.radioPagerAdapter.radioPager.getCurrentItem() - 1, false);
                        } else {
                            // Muda o foco para a linha de cima
                            radioChannelsContainer.getChildAt(((ItemRadio)view.getTag()).line - 1).requestFocus();
                        }
                        // Consuming the key keeps the default focus search from also moving focus.
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (((ItemRadio)view.getTag()).line == 5) {
                            // Down on the last row jumps to the next page, and the callback
                            // focuses its first row.
                            this.radioPagerAdapter.selectChannelItem = 0;
                            // Pulamos para a próxima página
                            this.radioPagerAdapter.radioPager.setCurrentItem(
                                    this.radioPagerAdapter.radioPager.getCurrentItem() + 1, false);
                        } else {
                            // Muda o foco para a linha de baixo
                            radioChannelsContainer.getChildAt(((ItemRadio)view.getTag()).line + 1).requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Exibimos as categorias de canais do EPG
                        this.radioPagerAdapter.fragmentEpg.showEpgChannelCategory();
                        return true;
                }
            }
            // Key-up events and all other keys, such as the center/OK key that triggers onClick,
            // fall through to default handling.
            return false;
        }
    }
}

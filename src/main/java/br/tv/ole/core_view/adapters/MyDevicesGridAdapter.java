package br.tv.ole.core_view.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.remote.WebServiceExecutor;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe responsável pela criação de cada um dos itens/registros do Grid no tab "Meus Aparelhos"
 */
public final class MyDevicesGridAdapter extends BaseAdapter {

    /**
     * Created on the constructing thread and bound to its Looper. Parsed web service results are
     * applied through it, so the list swap and the selection reset run on that thread.
     */
    private final Handler handler = new Handler();                          // Handler
    /**
     * contains/remove rely on MyDevice equality. The list is cleared whenever a new list is
     * applied, so selections from an earlier response never survive. Each response builds new
     * MyDevice objects anyway.
     */
    private final ArrayList<MyDevice> selected = new ArrayList<>();  // Lista de devices selecionados
    private final FragmentVideo fragmentVideo;                              // FragmentVideo
    /**
     * Starts empty, so the grid shows nothing until the first successful response is applied.
     */
    private List<MyDevice> myDevices = new ArrayList<>();            // Lista de devices atuais

    /**
     * Construtor da classe
     *
     * @param fragmentVideo é o fragment principal da aplicação
     */
    public MyDevicesGridAdapter(FragmentVideo fragmentVideo) {
        this.fragmentVideo = fragmentVideo;
    }

    /**
     * Método responsável por atualizar a lista de devices já apresentada no grid
     */
    public void update() {
        // Fazemos a chamada ao webservice
        fragmentVideo.getMainActivity().getWebServiceExecutor().getWebService(
                Config.getWebServiceDeviceSessionGetList()).execute(this::onWebServiceSessionGetList);
    }

    /**
     * Método disparado assim que obtemos uma resposta do webservice com a lista de devices ativos
     *
     * @param webService é o web service que disparou o evento
     * @param response é a resposta obtida do webservice
     */
    private void onWebServiceSessionGetList(WebServiceExecutor.WebService webService, JSONObject response) {
        // Verificamos se a resposta é de sucesso
        try {
            // A null or non-success response leaves the current list, selection and counts
            // untouched. A missing field in any record throws JSONException before anything is
            // posted, so a partial list is never shown.
            if (response != null && "success".equals(response.getString("status"))) {
                // Lista de devices
                List<MyDevice> myDevices = new ArrayList<>();
                // Obtemos o total de dispositivos permitidos
                int maxDevices = response.getJSONObject("data").getInt("maxDevices");
                // Obtemos o array de registros
                JSONArray jsonArray = response.getJSONArray("records");
                // Percorremos o array de dispositivos obtido do webservice
                for (int index = 0; index < jsonArray.length(); index++) {
                    // Obtemos o dispositivo
                    JSONObject myDevice = jsonArray.getJSONObject(index);
                    // Criamos uma nova entrada na lista
                    myDevices.add(new MyDevice(
                            myDevice.getString("id"),
                            myDevice.getString("brand"),
                            myDevice.getString("model"),
                            myDevice.getString("macAddress"),
                            new Date(myDevice.getLong("insertion")),
                            myDevice.getBoolean("hasHardwareAuthentication")
                    ));
                }
                // Anotamos a atualização do adaptador na fila de execução
                handler.post(() -> update(myDevices, maxDevices));
            }
        } catch (JSONException e) {
            // Exibimos o erro na saída padrão
            e.printStackTrace();
        }
    }

    /**
     * Método interno responsável por atualizar o adaptador com uma lista de devices
     *
     * @param myDevices é a lista de devices obtida
     * @param maxDevices é o total máximo de devices permitidos
     */
    private void update(List<MyDevice> myDevices, int maxDevices) {
        // Limpamos a lista de devices selecionados
        selected.clear();
        // Atualizamos as listas e notificamos da mudança
        this.myDevices = myDevices;
        // The selection was just cleared, so the logout button is told 0 selected devices. The
        // grid is refreshed before the counts are reported.
        notifyDataSetChanged();
        // Atualizamos (se necessário) o total de devices registradas e ativas
        fragmentVideo.updateMyDevicesCount(myDevices.size(), maxDevices);
        // Atualizamos (se necessário) os dados do botão de logout
        fragmentVideo.updateMyDevicesSelection(0);
    }

    /**
     * Método responsável por selecionar ou deselecionar um MyDevice
     *
     * @param myDevice é o MyDevice a ser selecionado/deselecionado
     */
    public void toggleSelection(MyDevice myDevice) {
        // Dispositivos com autenticação por hardware não podem ser selecionados
        // O dispositivo atual também não pode ser selecionado para fins de logout
        if (!myDevice.getHasHardwareAuthentication() &&
                !myDevice.getId().equals(fragmentVideo.getMainActivity().getAuthentication().getDeviceId())) {
            // Verificamos se o MyDevice já está em nossa lista
            if (selected.contains(myDevice)) {
                // Removemos o MyDevice da lista de selecionados
                selected.remove(myDevice);
            } else {
                // Adicionamos o MyDevice na lista de selecionados
                selected.add(myDevice);
            }
            // Notificamos das mudanças
            notifyDataSetChanged();
            // Atualizamos (se necessário) os dados do botão de logout
            fragmentVideo.updateMyDevicesSelection(selected.size());
        }
    }

    /**
     * Método responsável por remover o MyDevice da lista de selecionados
     *
     * @param myDevice é o MyDevice a ser removido
     */
    public void removeSelection(MyDevice myDevice) {
        // Verificamos se o MyDevice já está em nossa lista
        if (selected.contains(myDevice)) {
            // Removemos o MyDevice da lista de selecionados
            selected.remove(myDevice);
            // Notificamos das mudanças
            notifyDataSetChanged();
        }
    }

    /**
     * Método responsável por retornar a lista de MyDevice selecionados
     *
     * @return a lista de MyDevice selecionados
     */
    public ArrayList<MyDevice> getSelected() {
        // Returns the live list, not a copy. Changes made by the caller alter the selection and
        // the checkboxes on the next redraw.
        return selected;
    }

    @Override
    public int getCount() {
        // Cálculo do tamanho da lista
        return myDevices.size();
    }

    @Override
    public MyDevice getItem(int position) {
        // Positions beyond the list return null; getView does not check and indexes directly.
        if (position < myDevices.size()) {
            return myDevices.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every device reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Obtemos o MyDevice correspondente da lista
        MyDevice myDevice = myDevices.get(position);
        // Recycled views keep their old checkbox and activated state. Enabled, checked and
        // activated are set on every call so they match this device and the current selection.
        if (view == null) {
            // Carregamos o layout do item
            view = fragmentVideo.getLayoutInflater().inflate(R.layout.item_my_devices, parent, false);
        }
        // Associamos o MyDevice a view
        view.setTag(myDevice);
        // Obtemos a referência aos componentes
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        TextView brand = view.findViewById(R.id.myDeviceBrand);
        TextView model = view.findViewById(R.id.myDeviceModel);
        TextView serial = view.findViewById(R.id.myDeviceSerial);
        TextView activation = view.findViewById(R.id.myDeviceActivation);
        // Habilitamos/desabilitamos a checkbox (dispositivos com autenticação por hardware não podem ser selecionados)
        // O dispositivo atual também não pode ser selecionado para fins de logout
        checkBox.setEnabled(!myDevice.getHasHardwareAuthentication() &&
                !myDevice.getId().equals(fragmentVideo.getMainActivity().getAuthentication().getDeviceId()));
        // Atualizamos o status da CheckBox
        checkBox.setChecked(selected.contains(myDevice));
        // Configuramos os componentes
        brand.setText(myDevice.getBrand());
        model.setText(myDevice.getModel());
        serial.setText(myDevice.getSerial());
        activation.setText(myDevice.getDate());
        // Atualizamos o status da view (para focus)
        view.setActivated(selected.contains(myDevice));
        // Devolvemos a view configurada
        return view;
    }

}
